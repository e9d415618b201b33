package mapfile;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import services.Device;

/**
 * Packs icon bitmaps into one atlas bitmap and writes it, with the list of its sprites, as a map
 * file that MapFile reads back.
 */
public class MapBuilder {
    /** Transparent gap between sprites, so a sprite grown by MapEntry.offset shows no neighbour. */
    private static final int GAP = 1;

    private final File file;
    private final int maxWidth;
    private final int maxHeight;
    private final List<MapEntry> entries = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private Device device;

    public MapBuilder(File file, int maxWidth, int maxHeight) {
        this.file = file;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Adds a sprite. The bitmap is copied, because callers release theirs right after adding.
     */
    public void addBitmap(MapEntry entry, Bitmap bitmap) {
        // Entries without an id are skipped because writeUTF cannot write a null id.
        if (entry == null || entry.getId() == null || bitmap == null) return;
        add(entry, bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    /**
     * Adds a sprite scaled by the given factor, at least 1 px on each side.
     */
    public void addScaledBitmap(MapEntry entry, Bitmap bitmap, float scale) {
        if (entry == null || entry.getId() == null || bitmap == null) return;
        // Each side is rounded, e.g. 15 px at scale 0.5 gives 8 (7.5 rounds up). The minimum of 1
        // keeps a tiny scale from giving a 0 size.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap returns the source itself when the size does not change.
        add(entry, scaled != bitmap ? scaled : bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    /**
     * Lays the sprites out and writes the file (with no sprites, an empty atlas). Returns false,
     * writing nothing, when they do not fit in maxWidth x maxHeight or the file cannot be written.
     * The added bitmaps are freed either way.
     */
    public boolean build() {
        try {
            // A failed layout returns before any file is touched, and the finally still frees the
            // bitmaps.
            if (!layout()) return false;
            Bitmap atlas = compose();
            try {
                return write(atlas);
            } finally {
                // The atlas is freed after the write, whether it succeeded or threw.
                atlas.recycle();
            }
        } finally {
            for (Bitmap bitmap : bitmaps) {
                bitmap.recycle();
            }
            // Clearing lets the builder start a new atlas after build.
            bitmaps.clear();
            entries.clear();
        }
    }

    private void add(MapEntry entry, Bitmap bitmap) {
        // A null bitmap adds nothing, so entries and bitmaps stay the same length and
        // index-aligned.
        if (bitmap == null) return;
        entries.add(entry);
        bitmaps.add(bitmap);
    }

    /**
     * Places the sprites in shelves, left to right, in the order they were added; false when they
     * do not fit.
     */
    private boolean layout() {
        int x = 0;
        int y = 0;
        int shelfHeight = 0;
        for (int i = 0; i < entries.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // A sprite wider than the atlas fits on no shelf.
            if (width > maxWidth) return false;
            // Starts a new shelf below the tallest sprite of this one plus GAP. e.g. 60x20 then
            // 50x30 with maxWidth 100: 61 + 50 > 100, so the second goes at (0, 21).
            if (x + width > maxWidth) {
                x = 0;
                y += shelfHeight + GAP;
                shelfHeight = 0;
            }
            // Checked after wrapping, so the fit test is made on the shelf the sprite actually
            // lands on.
            if (y + height > maxHeight) return false;
            entries.get(i).setRect(x, y, width, height);
            x += width + GAP;
            shelfHeight = Math.max(shelfHeight, height);
        }
        return true;
    }

    /**
     * Draws the laid-out sprites into an atlas just large enough to hold them.
     */
    private Bitmap compose() {
        // Starts at 1 so an empty builder still makes a 1x1 atlas, since createBitmap rejects a 0
        // size.
        int width = 1;
        int height = 1;
        for (MapEntry entry : entries) {
            // The size comes from the outermost right and bottom edges, so the trailing GAP and
            // unused shelf space are left out.
            width = Math.max(width, entry.getRect().right);
            height = Math.max(height, entry.getRect().bottom);
        }
        Bitmap atlas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(atlas);
        for (int i = 0; i < entries.size(); i++) {
            canvas.drawBitmap(bitmaps.get(i), entries.get(i).getRect().left,
                    entries.get(i).getRect().top, null);
        }
        return atlas;
    }

    /**
     * Writes to a temporary file first, so a failed write never leaves a file that reads as ready.
     */
    private boolean write(Bitmap atlas) {
        File parent = file.getAbsoluteFile().getParentFile();
        // Missing parent directories are created; if that fails, false is returned before anything
        // is written.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
        File temp = new File(file.getPath() + ".tmp");
        boolean written = false;
        try (DataOutputStream output = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)))) {
            // This field order must match MapFile.readHeader exactly.
            output.writeInt(MapFile.MAGIC);
            output.writeInt(entries.size());
            for (MapEntry entry : entries) {
                output.writeUTF(entry.getId());
                output.writeFloat(entry.getOffsetX());
                output.writeFloat(entry.getOffsetY());
                output.writeInt(entry.getRotate());
                output.writeFloat(entry.getDensity());
                output.writeInt(entry.getRect().left);
                output.writeInt(entry.getRect().top);
                // Written as width and height; the reader passes them to setRect, which adds them
                // back to left and top.
                output.writeInt(entry.getRect().width());
                output.writeInt(entry.getRect().height());
            }
            // PNG is lossless, so the quality value has no effect. A false result leaves written
            // false, so the temporary file is deleted.
            written = atlas.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (IOException e) {
            written = false;
        }
        if (written) {
            file.delete();
            // On success the finished file takes its name in a single rename.
            written = temp.renameTo(file);
        }
        // The temporary file is removed on any failure.
        if (!written) temp.delete();
        return written;
    }
}
