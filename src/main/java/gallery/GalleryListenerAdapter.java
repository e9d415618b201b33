package gallery;

/**
 * GalleryListener with empty bodies, for listeners that need only one of the events.
 */
public class GalleryListenerAdapter implements GalleryListener {

    /**
     * Empty bodies: events a listener does not override are ignored.
     */
    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onItemChanged(int position, Object item) {
    }
}
