package gallery;

/**
 * Events of a JGGalleryView: the slideshow state (2 = running, 0 = stopped) and the page shown.
 */
public interface GalleryListener {
    void onStateChanged(int state);

    /**
     * Called with the index of the page now shown and its item.
     */
    void onItemChanged(int position, Object item);
}
