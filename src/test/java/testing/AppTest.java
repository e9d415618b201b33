package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import alerts.AlertManager;
import app.guide2.Trail;
import app.sensing.SensorLocationManager;

/**
 * Base of the Robolectric tests. The app's singletons live as long as the JVM, while Robolectric
 * gives each test a new application (a new "process"); they are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Robolectric's media player plays only what it is told about: every file is a one-minute clip.
     */
    @Before
    public void describeMedia() {
        // MediaInfo(60000, 0) means a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void dropSingletons() throws Exception {
        // Background work is awaited before the singletons are dropped, so late results reach the
        // old instances and not those of the next test.
        awaitBackgroundWork();
        idle();
        setField(AlertManager.class, null, "instance", null);
        setField(SensorLocationManager.class, null, "instance", null);
        Trail.setCacheEnabled(false);
        Trail.setCacheEnabled(true);
        ((java.util.Map) field(images.ImageResource.class, null, "cache")).clear();
        ((android.util.SparseArray) field(content.Document.class, null, "openDocuments")).clear();
    }

    /**
     * Background work of a test (a Location Services connection that fails without Play services,
     * downloads, loads) is awaited so that its outcome is not posted into the next test.
     */
    private static void awaitBackgroundWork() throws Exception {
        Object sensor = field(SensorLocationManager.class, null, "instance");
        GoogleApiClient client = sensor == null ? null
                : (GoogleApiClient) field(SensorLocationManager.class, sensor, "googleApiClient");
        if (client != null) {
            // Waits out a connection attempt, up to idleUntil's 10 s limit.
            idleUntil(() -> !client.isConnecting());
        }
        Object alerts = field(AlertManager.class, null, "instance");
        if (alerts != null) {
            ((ExecutorService) field(AlertManager.class, alerts, "worker")).submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Queued tasks count as well as active ones, because getActiveCount alone would miss a
        // task that has not started.
        idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /**
     * Reads a declared field, private ones included; owner is null for a static field. Only the
     * given class is searched, not its superclasses.
     */
    protected static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected static void setField(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Runs what is due on the UI thread.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets screen transitions (animations) and short background work finish.
     */
    public static void settle() throws InterruptedException {
        // Ten steps of 100 ms give one second of looper time, with 20 ms real sleeps between them.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * A guide loaded as its screens load it.
     */
    public static app.guide2.Guide loadedGuide(int guideId) throws Exception {
        app.guide2.Guide guide = new app.guide2.Guide(guideId);
        boolean[] loaded = {false};
        guide.addListener(new app.guide2.SceneListenerAdapter() {
            @Override
            public void onGuideLoaded(app.guide2.Guide loadedGuide) {
                loaded[0] = true;
            }
        });
        guide.startLoad();
        // Fails with "timed out" after 10 s if the guide never reports loaded.
        idleUntil(() -> loaded[0]);
        return guide;
    }

    /**
     * Runs the UI thread until the condition holds, letting background work go on meanwhile.
     */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Uses a 10 s wall-clock deadline. The condition is checked before the first idle, so one
        // that already holds returns at once. Each round advances the looper by 50 ms and sleeps
        // 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
