/*
 * Receives a row's swipe start, settled position and tapped action codes.
 */
package app.guide3;

public interface SwipeListener {
    void onSwipeStarted(MapItemHolder holder);
    void onSwipeSettled(MapItemHolder holder, boolean isRevealed);
    void onActionClicked(MapItemHolder holder, int action);
}
