package images;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

import java.io.File;

/**
 * An audio resource. A player needs a file, so a row that still holds its audio as a blob is moved
 * to its resource file first.
 */
public class AudioResource extends ImageResource {

    private File file;

    public AudioResource(SizedEntry entry, boolean shared) {
        super(entry, shared);
    }

    @Override
    protected boolean decode(JGDatabase db, Rows row) {
        // Column 1 is the external flag; 0 means the bytes are still in the row's blob, so they
        // are written to the resource file first.
        if (row.getInt(1) == 0) {
            db.externalizeResource(getResourceId());
        }
        file = db.resourceFile(getResourceId());
        // False when there is no file on disk, so acquire takes no hold.
        return file != null && file.exists();
    }

    @Override
    protected void unloadData() {
        file = null;
    }

    public synchronized File getFile() {
        return file;
    }

    /**
     * The file of an audio resource of a guide, or null when it has none.
     */
    public static File fileOf(long resourceId, int guideId) {
        // Not shared, so this handle is new and owned here alone.
        AudioResource audio = (AudioResource) obtain(resourceId, guideId, 1, false);
        if (audio == null) {
            return null;
        }
        // The file is found by loading the row. release(3) then gives back both the hold and the
        // handle obtain took; the file stays on disk.
        audio.acquire(2);
        File file = audio.getFile();
        audio.release(3);
        return file;
    }
}
