package listener;

import com.meldetec.rutando.tecnogetafe.Global.JGUrlLink;

/**
 * Told when a link view is tapped.
 */
public interface LinkListener {
    /**
     * Gets the link held by the view that was tapped.
     */
    void onLinkClicked(JGUrlLink link);
}
