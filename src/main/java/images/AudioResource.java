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
        if (row.getInt(1) == 0) {
            db.externalizeResource(getResourceId());
        }
        file = db.resourceFile(getResourceId());
        return file != null && file.exists();
    }

    @Override
    protected void unloadData() {
        file = null;
    }

    public synchronized File getFile() {
        return file;
    }
}
