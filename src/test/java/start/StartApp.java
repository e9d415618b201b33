/*
 * One test resolves the launcher activity through the package manager, builds it through its full
 * lifecycle, and lets it run for a while before reading its screen. The decor view is then walked
 * to print each visible non-empty text and is drawn into an ARGB bitmap saved as PNG. The content
 * server is stopped in the finally block, so a failure while starting or drawing does not leave
 * the port taken.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import contentserver.ContentServer;

/**
 * Starts the app the way its host does: the content-server stand-in runs, and the manifest's
 * launcher activity is created, started and shown. It then prints the texts on the screen and
 * writes a picture of it to target/screen.png. Run with `bash build.sh start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Serves target/content-server on port 8765, the same port that TrailDownloadTest uses.
        ContentServer server = ContentServer.start(new File("target/content-server"), 8765);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Takes the first activity that answers the launcher intent; with no match, get(0)
            // throws.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0);
            // The class named in the manifest is loaded by name, and asSubclass throws if it is
            // not an Activity.
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            // Twenty rounds advance the main looper by 100 ms each, 2 s in all, with 50 ms of real
            // sleep between them so background threads can post their results.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen of " + type.getSimpleName() + ":");
            printTexts(screen);
            // The bitmap takes the decor view's laid-out size; a zero width or height makes
            // createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality of 100 does not affect the output.
                picture.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Picture: target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // Returning here for INVISIBLE or GONE skips the whole subtree, so texts inside hidden
        // containers are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
