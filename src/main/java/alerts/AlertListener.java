package alerts;

import app.guide2.Trail;

/**
 * Told about guide downloads as a whole: whether they can run, and the ones canceled or deleted.
 */
public interface AlertListener {

    /**
     * False once the server can't be reached; true again when it answers.
     */
    void onDownloadActiveChanged(AlertManager manager, boolean isActive);

    void onDownloadCanceled(AlertManager manager, Trail trail, AlertInfo info);

    void onDownloadDeleted(AlertManager manager, int trailId);
}
