package testing;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's activity ends itself on Back; Android first pops the fragment back stack, which the
 * app's navigation relies on. This shadow does what Android does.
 */
@Implements(Activity.class)
public class ShadowBackActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager manager = realActivity.getFragmentManager();
        // Popping after the state is saved would throw, so the activity just finishes. It also
        // finishes when the back stack is empty.
        if (manager.isStateSaved() || !manager.popBackStackImmediate()) {
            finish();
        }
    }
}
