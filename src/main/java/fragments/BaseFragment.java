package fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.MapController;

import action.RouteRequest;

/**
 * A screen of the main activity, which it reaches as its MapController. Its name is the tag of
 * its navigation item. The activity stays busy while a fragment transaction runs: every enter and
 * exit animation of a screen tells the controller when it ends.
 */
public abstract class BaseFragment extends Fragment {

    protected MapController mapController;

    protected abstract String getFragmentName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MapController, or attaching throws ClassCastException.
        mapController = (MapController) context;
    }

    @Override
    public void onDetach() {
        // Cleared so nothing reaches the activity after detach; every use checks for null.
        mapController = null;
        super.onDetach();
    }

    public JGMainActivity.NavItem getNavItem() {
        return mapController != null ? mapController.findNavItem(getFragmentName()) : null;
    }

    public boolean canSaveState() {
        return true;
    }

    /**
     * What a panel hands back to the screen below it when it closes.
     */
    public Bundle getResult() {
        return null;
    }

    public void deliverResult(Bundle result, String fromTag) {
    }

    public boolean isMainView() {
        return false;
    }

    public boolean isImmersive() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Immersive screens set their flags again after each rotation.
        onRotationChanged(isImmersive());
    }

    protected void onRotationChanged(boolean immersive) {
        if (immersive) {
            // 6 is SYSTEM_UI_FLAG_HIDE_NAVIGATION (2) | SYSTEM_UI_FLAG_FULLSCREEN (4).
            setScreenMode(6);
        }
    }

    /**
     * System UI visibility flags for the screen, e.g. 6 hides the navigation and status bars.
     */
    protected void setScreenMode(int mode) {
        // Null while detached; the flags are then left as they are.
        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(mode);
        }
    }

    /**
     * Opens a card of the host item's guide over this screen.
     */
    protected void launch(String card, int cardType, JGMainActivity.NavItem host, String title, String subtitle) {
        // Nothing opens while detached or without a host item.
        if (mapController != null && host != null) {
            mapController.openCard(card, cardType, host.getGuideId(), host.getPackageId(),
                    host.getProgramId(), title, host.getExtraA(), host.getExtraB());
        }
    }

    /**
     * Follows a link: a page, a phone number or another screen.
     */
    public boolean handleRequest(RouteRequest request) {
        // False while detached, or when the controller does not open the request.
        return mapController != null && mapController.openRequest(request, null);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // No animation means the transaction ends now, so busy is cleared at once. No listener
        // would clear it later.
        if (nextAnim == 0) {
            if (mapController != null) {
                mapController.setBusy(false);
            }
            return null;
        }
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        // Captured now, because the fragment may be detached, and mapController null, when the
        // animation ends. The activity still needs busy cleared then.
        final MapController controller = mapController;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (controller != null) {
                    controller.setBusy(false);
                }
            }
        });
        return animator;
    }
}
