package images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

/**
 * A picture resource; its density is the row's scale column (1 when unset).
 */
public class BitmapResource extends ImageResource {

    private Bitmap bitmap;
    private float density = 1;

    public BitmapResource(SizedEntry entry, boolean shared) {
        super(entry, shared);
    }

    @Override
    protected boolean decode(JGDatabase db, Rows row) {
        byte[] data = dataOf(db, row);
        // Null for missing or undecodable bytes, which fails decode and leaves no hold.
        bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        float scale = row.getFloat("scale");
        // A scale of zero or below falls back to 1.
        density = scale > 0 ? scale : 1;
        return bitmap != null;
    }

    @Override
    protected void unloadData() {
        bitmap = null;
    }

    /**
     * A drawable of the held picture, or null while nothing holds it.
     */
    public synchronized BitmapDrawable getDrawable() {
        // A new drawable on each call, wrapping the same bitmap. A drawable taken earlier still
        // refers to that bitmap after release.
        return bitmap != null ? new BitmapDrawable(null, bitmap) : null;
    }

    public float getDensity() {
        return density;
    }
}
