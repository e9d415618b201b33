package alerts;

import app.guide2.Trail;

/**
 * An AlertListener that ignores everything; subclasses override what they need.
 */
public class AlertListenerAdapter implements AlertListener {

    @Override
    public void onDownloadActiveChanged(AlertManager manager, boolean isActive) {
    }

    /**
     * Nothing to undo here: the manager has already removed and discarded the request.
     */
    @Override
    public void onDownloadCanceled(AlertManager manager, Trail trail, AlertInfo info) {
    }

    @Override
    public void onDownloadDeleted(AlertManager manager, int trailId) {
    }
}
