package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Holder of SwipeListener, which turns horizontal flings into next and previous steps.
 */
public final class SwipeDetector {

    private SwipeDetector() {
    }

    /**
     * Gesture listener for GestureDetector: a leftward fling of at least minDistance pixels calls
     * onNext, a rightward one calls onPrevious. Flings that stray more than maxOffPath pixels
     * vertically, or are slower than minVelocity pixels per second, are ignored.
     */
    public static abstract class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        private final int minDistance;
        private final int maxOffPath;
        private final int minVelocity;

        public SwipeListener(int minDistancePx, int maxOffPathPx, int minVelocity) {
            this.minDistance = minDistancePx;
            this.maxOffPath = maxOffPathPx;
            this.minVelocity = minVelocity;
        }

        public abstract void onNext();

        public abstract void onPrevious();

        @Override
        public boolean onDown(MotionEvent e) {
            // The detector only reports a fling for a gesture whose down event was accepted.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // e1 is null when the detector missed the down event.
            if (e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // velocityX is checked by magnitude, so fast flings in either direction pass.
            if (Math.abs(dy) > maxOffPath || Math.abs(velocityX) < minVelocity) {
                return false;
            }
            // Finger moving left means next: 120 px left with minDistance 100 calls onNext.
            if (dx <= -minDistance) {
                onNext();
                return true;
            }
            if (dx >= minDistance) {
                onPrevious();
                return true;
            }
            // A movement shorter than minDistance either way is not consumed.
            return false;
        }
    }
}
