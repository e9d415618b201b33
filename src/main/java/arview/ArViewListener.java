package arview;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.library.extensions.ar.JGARView;

import java.util.ArrayList;

/**
 * Events of a JGARView: the panorama is ready, which items may be selected, which items are in the
 * field of view and which are active (selected).
 */
public interface ArViewListener {
    void onReady(JGARView view);

    boolean isSelectable(JGARView view, ARItem item);

    /**
     * Raw ArrayList; the signature enforces no element type.
     */
    void onVisibleItemsChanged(JGARView view, ArrayList items);

    void onActiveItemsChanged(JGARView view, ArrayList items);
}
