package images;

/**
 * The elevation profile picture of a trail.
 */
public class ProfileResource extends BitmapResource {

    /**
     * Decoded as a bitmap; only its kind, 7, sets it apart.
     */
    public ProfileResource(SizedEntry entry, boolean shared) {
        super(entry, shared);
    }
}
