package services;

/**
 * Scale of the bitmaps loaded for the screen: pixel widths given for density 1 are multiplied by
 * it. It is handed to the panorama view, which sizes its items with it.
 */
public class ImageLoader {

    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    public float getScale() {
        Device device = Device.getInstance();
        // Before Device.setup there is no device, so scale 1 is used.
        return device != null ? device.getScreenScale() : 1f;
    }
}
