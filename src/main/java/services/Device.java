package services;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The screen the app runs on: its size in pixels and its scale, plus the digests and the small
 * memory cache of decoded images that the full-screen gallery uses.
 */
public class Device {

    private static Device instance;

    private final int width;
    private final int height;
    private final float screenScale;

    /**
     * A decoded image kept in a BitmapCache; a pinned image is the last one to be dropped.
     */
    public static class CachedImage extends BitmapDrawable {
        private final String digest;
        private boolean pinned;

        CachedImage(Bitmap bitmap, String digest) {
            super(null, bitmap);
            this.digest = digest;
        }

        public void setPinned(boolean pinned) {
            this.pinned = pinned;
        }

        long getByteSize() {
            // An image without a bitmap counts as zero bytes.
            return getBitmap() != null ? getBitmap().getByteCount() : 0;
        }
    }

    /**
     * Decoded images by position within a byte budget; makeSpace drops unpinned images first until
     * the cache fits again.
     */
    public static class BitmapCache {
        private final long maxSize;
        private final SparseArray<CachedImage> images = new SparseArray<>();

        public BitmapCache(long maxSize) {
            this.maxSize = maxSize;
        }

        public synchronized Object get(int position) {
            return images.get(position);
        }

        public synchronized void put(int position, CachedImage image) {
            images.put(position, image);
            // A put at a taken position replaces the old image without recycling it. Images
            // dropped by makeSpace are not recycled either.
            if (getAllocatedSize() > maxSize) {
                makeSpace();
            }
        }

        public synchronized long getAllocatedSize() {
            long size = 0;
            for (int i = 0; i < images.size(); i++) {
                size += images.valueAt(i).getByteSize();
            }
            return size;
        }

        /**
         * Unpinned images go first, then pinned ones, until the cache is within half its budget.
         */
        public synchronized void makeSpace() {
            // Trims to half the budget so that the next few puts do not trim again. Example:
            // maxSize 8 MB and 9 MB held leaves at most 4 MB. Pass 0 skips pinned images; pass 1
            // drops any image.
            for (int pass = 0; pass < 2 && getAllocatedSize() > maxSize / 2; pass++) {
                // Walks from the highest position down, so removeAt leaves the indices still to
                // visit unchanged.
                for (int i = images.size() - 1; i >= 0 && getAllocatedSize() > maxSize / 2; i--) {
                    if (pass == 1 || !images.valueAt(i).pinned) {
                        images.removeAt(i);
                    }
                }
            }
        }

        public synchronized void clear() {
            images.clear();
        }

        public static CachedImage decodeBytes(byte[] data, String digest) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Undecodable data gives null, not an image.
            return bitmap != null ? new CachedImage(bitmap, digest) : null;
        }

        public static CachedImage decodeFile(String path, String digest) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            return bitmap != null ? new CachedImage(bitmap, digest) : null;
        }

        public static void recycleImage(CachedImage image) {
            if (image != null && image.getBitmap() != null) {
                image.getBitmap().recycle();
            }
        }
    }

    private Device(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Read once at setup. The final fields do not follow later rotation or resizing.
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        screenScale = metrics.density;
    }

    public static void setup(Context context) {
        // Each call replaces the instance. getInstance returns null until the first call.
        instance = new Device(context);
    }

    public static Device getInstance() {
        return instance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getScreenScale() {
        return screenScale;
    }

    /**
     * Large screens (600 dp and more on the shortest side) count as tablets.
     */
    public boolean isTablet(Context context) {
        // Either test is enough. SCREENLAYOUT_SIZE_XLARGE is above LARGE, so it counts as a tablet
        // too.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600
                || (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Hex MD5 of the bytes, or null when the platform has no MD5.
     */
    public String digest(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public String digestFile(String path) {
        try (InputStream input = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = input.read(buffer)) > 0) {
                md5.update(buffer, 0, read);
            }
            return toHex(md5.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing or unreadable file also gives null.
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff keeps negative bytes at two digits: byte -1 becomes "ff", not "ffffffff".
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
