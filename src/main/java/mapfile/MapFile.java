package mapfile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import services.Device;

/**
 * An icon atlas file written by MapBuilder: a header listing the sprites, followed by the PNG of
 * the atlas bitmap.
 */
public class MapFile {
    /** "MAPF", the first int of every atlas file. */
    static final int MAGIC = 0x4D415046;

    private final File file;
    private List<MapEntry> entries = new ArrayList<>();
    /**
     * Maps an id to its index in entries; with duplicate ids the first in file order wins
     * (putIfAbsent).
     */
    private final HashMap<String, Integer> positions = new HashMap<>();
    private Bitmap bitmap;

    public MapFile(File file) {
        this.file = file;
    }

    /**
     * True when the file exists and its header reads as valid. Reads the file on every call, so it
     * sees a file written after this object was created.
     */
    public boolean isReady() {
        if (!file.isFile()) return false;
        // Only the header is read; the PNG after it is not checked here.
        try (DataInputStream input = open()) {
            readHeader(input);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loads the entries and decodes the atlas bitmap. The atlas is decoded at its stored size
     * whatever the device; a missing or broken file leaves the map empty.
     */
    public void init(Device device) {
        // Clears any earlier load first, so calling init again does not keep the old bitmap or
        // entries.
        recycle();
        if (!file.isFile()) return;
        try (DataInputStream input = open()) {
            List<MapEntry> read = readHeader(input);
            // decodeStream gives null for data it cannot decode; the entries are still set then,
            // with getBitmap returning null.
            bitmap = BitmapFactory.decodeStream(input);
            entries = read;
            for (int i = 0; i < read.size(); i++) {
                positions.putIfAbsent(read.get(i).getId(), i);
            }
        } catch (IOException e) {
            // A failed read leaves no partial entries or bitmap.
            recycle();
        }
    }

    public MapEntry getEntry(String id) {
        // A null or unknown id gives null.
        Integer position = id != null ? positions.get(id) : null;
        return position != null ? entries.get(position) : null;
    }

    /**
     * Index of the entry in the file order, or -1 when the id is null or unknown.
     */
    public int mapPosition(String iconId) {
        Integer position = iconId != null ? positions.get(iconId) : null;
        return position != null ? position : -1;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        entries = new ArrayList<>();
        positions.clear();
    }

    private DataInputStream open() throws IOException {
        return new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    }

    private static List<MapEntry> readHeader(DataInputStream input) throws IOException {
        // The magic value is checked before any count in the file is trusted.
        if (input.readInt() != MAGIC) throw new IOException("Not a map file");
        int count = input.readInt();
        // A negative count is rejected. A file that ends early makes the reads throw EOFException,
        // an IOException that the callers catch.
        if (count < 0) throw new IOException("Bad entry count " + count);
        // The count comes from the file, so it does not size the list up front.
        List<MapEntry> read = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            MapEntry entry = new MapEntry(input.readUTF(), input.readFloat(), input.readFloat(),
                    input.readInt(), input.readFloat());
            // Reads left, top, width and height in the order MapBuilder writes them.
            entry.setRect(input.readInt(), input.readInt(), input.readInt(), input.readInt());
            read.add(entry);
        }
        return read;
    }
}
