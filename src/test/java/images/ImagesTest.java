/*
 * Tests image and audio resources of guide 101: loading and unloading a picture by level, the
 * shared handle cache keyed by resource and owner, moving blobs from the database into files,
 * trail thumbnail loading and the image cache's listeners. Each test starts with the caches for
 * owners 0 and 101 cleared and a new Guide(101), whose database slot the helper then finds.
 * movedToFile reopens that database to check whether a resource row now refers to its file.
 * Acquiring at level 2 loads the content, release(2) unloads it, and a plain release drops the
 * handle.
 */
package images;

import static org.junit.Assert.*;

import android.os.Looper;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import alerts.AlertManager;
import app.guide2.Guide;
import app.guide2.Trail;
import database.DbHelper;
import loader.LoadCallback;
import services.ImageCache;
import testing.AppTest;

public class ImagesTest extends AppTest {

    /**
     * Resource ids in the sample guide data.
     */
    private static final long OLD_BRIDGE_PICTURE = 20;
    private static final long CARD_AUDIO = 60;

    private JGDatabase guideDb;

    @Before
    public void openGuide() {
        // shared handles outlive a test's application, as they outlive a guide in the process
        ImageResource.clearCache(0);
        ImageResource.clearCache(101);
        // Building the guide opens its database slot, which findDatabase then returns.
        new Guide(101);
        guideDb = DbHelper.getInstance().findDatabase(7, 101);
    }

    private boolean movedToFile(long id) {
        assertTrue(guideDb.openWritable());
        // A row counts as moved only when external is 1 and its blob is null.
        Rows row = guideDb.query("SELECT external = 1 AND data IS NULL FROM resources_ext WHERE id_resource = " + id);
        assertTrue(row.next());
        boolean moved = row.getInt(0) == 1;
        row.close();
        // This close matches the open above, so each check leaves the open count unchanged.
        guideDb.close();
        return moved;
    }

    @Test
    public void pictureLoadsIntoADrawableAndIsReleased() {
        BitmapResource picture = (BitmapResource) ImageResource.obtain(OLD_BRIDGE_PICTURE, 101, 0, false);
        assertFalse(picture.isLoaded());
        assertNull(picture.getDrawable());
        picture.acquire(2);
        assertTrue(picture.isLoaded());
        assertNotNull(picture.getDrawable());
        // The loaded entry of this sample picture has size 104.
        assertEquals(104, picture.getEntry().getSize());
        picture.release(2);
        assertFalse(picture.isLoaded());
        assertNull(picture.getDrawable());
        // The plain release ends the handle once its content is already unloaded.
        picture.release();
    }

    @Test
    public void sharedHandlesAreCounted() {
        ImageResource first = ImageResource.obtain(OLD_BRIDGE_PICTURE, 101, 0, true);
        // Shared obtains of the same resource and owner return one object, while an unshared
        // obtain gives a separate one.
        assertSame(first, ImageResource.obtain(OLD_BRIDGE_PICTURE, 101, 0, true));
        assertNotSame(first, ImageResource.obtain(OLD_BRIDGE_PICTURE, 101, 0, false));
        // Two shared obtains give two references; the handle survives one release, and only when
        // the count reaches zero does the next obtain make a new one.
        first.release();
        assertSame(first, ImageResource.obtain(OLD_BRIDGE_PICTURE, 101, 0, true));
        first.release();
        first.release();
        assertNotSame(first, ImageResource.obtain(OLD_BRIDGE_PICTURE, 101, 0, true));
    }

    @Test
    public void clearCacheForgetsOneOwner() {
        ImageResource guidePicture = ImageResource.obtain(OLD_BRIDGE_PICTURE, 101, 0, true);
        ImageResource cataloguePicture = ImageResource.obtain(1, 0, 0, true);
        // Clearing owner 101 drops only that owner's handles; the catalogue picture under owner 0
        // stays cached.
        ImageResource.clearCache(101);
        assertNotSame(guidePicture, ImageResource.obtain(OLD_BRIDGE_PICTURE, 101, 0, true));
        assertSame(cataloguePicture, ImageResource.obtain(1, 0, 0, true));
    }

    @Test
    public void externalPictureLoadsFromItsFile() {
        // a folder in the file's place: the write fails and the blob stays
        File blocker = new File(guideDb.resourceFile(OLD_BRIDGE_PICTURE), "x");
        assertTrue(blocker.mkdirs());
        guideDb.externalizeResource(OLD_BRIDGE_PICTURE);
        assertFalse(movedToFile(OLD_BRIDGE_PICTURE));
        // Both the inner folder and the folder at the resource path must be deleted before the
        // second try.
        assertTrue(blocker.delete() && blocker.getParentFile().delete());

        guideDb.externalizeResource(OLD_BRIDGE_PICTURE);
        assertTrue(movedToFile(OLD_BRIDGE_PICTURE));
        assertTrue(guideDb.resourceFile(OLD_BRIDGE_PICTURE).isFile());

        // With the blob gone from the row, the picture now loads from its file.
        BitmapResource picture = (BitmapResource) ImageResource.obtain(OLD_BRIDGE_PICTURE, 101, 0, false);
        picture.acquire(2);
        assertTrue(picture.isLoaded());
        assertNotNull(picture.getDrawable());
        picture.release();
    }

    @Test
    public void audioBlobIsMovedToItsFile() {
        // The audio starts as a blob inside the database.
        assertFalse(movedToFile(CARD_AUDIO));
        AudioResource audio = (AudioResource) ImageResource.obtain(CARD_AUDIO, 101, 1, false);
        // Acquiring the audio writes its blob to the resource file, 1644 bytes here, and marks the
        // row as moved.
        audio.acquire(2);
        assertTrue(audio.isLoaded());
        File file = audio.getFile();
        assertEquals(guideDb.resourceFile(CARD_AUDIO), file);
        assertEquals(1644, file.length());
        assertTrue(movedToFile(CARD_AUDIO));
        audio.release();
        // After release the handle no longer exposes a file.
        assertNull(audio.getFile());
    }

    @Test
    public void trailThumbnailLevelIsCounted() throws Exception {
        Trail trail = AlertManager.getInstance().getTrails().getTrail(101);
        final List<Integer> calls = new ArrayList<>();
        LoadCallback callback = new LoadCallback() {
            @Override
            public void onLoaded(Object source, int level) {
                assertSame(trail, source);
                // Callbacks must arrive on the main looper.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                calls.add(level);
            }
        };
        // The first load finishes later and reports level 1, with the thumbnail filled in.
        trail.load(2, callback);
        idleUntil(() -> calls.size() == 1);
        assertEquals(Integer.valueOf(1), calls.get(0));
        assertNotNull(trail.getThumbnail());

        // A second load at the same level calls back at once, with no waiting.
        trail.load(2, callback);
        assertEquals(2, calls.size());
        // Loads are counted: the thumbnail survives the first unload and goes only with the
        // second.
        trail.unload(2, callback);
        assertNotNull(trail.getThumbnail());
        trail.unload(2, callback);
        assertNull(trail.getThumbnail());
        trail.release();
    }

    @Test
    public void imageCacheAsksItsListeners() {
        final List<String> calls = new ArrayList<>();
        ImageCache.Listener listener = new ImageCache.Listener() {
            @Override
            public long freeSpace(long base) {
                calls.add("trim");
                return 100;
            }

            @Override
            public void cacheFlushed() {
                calls.add("flushed");
            }
        };
        ImageCache cache = ImageCache.getInstance();
        // The same listener is added twice, yet the final list expects one trim and one flush.
        cache.addListener(listener);
        cache.addListener(listener);
        // trim returns what the listeners freed; with no listener left it returns 0.
        assertEquals(100, cache.trim());
        cache.releaseAll();
        cache.removeListener(listener);
        assertEquals(0, cache.trim());
        cache.releaseAll();
        assertEquals(List.of("trim", "flushed"), calls);
    }
}
