package guides;

import alerts.AlertInfo;

/**
 * Told about the progress of a guide download request.
 */
public interface TrailListener {

    /**
     * The place of the request in the download queue changed (0 when it runs).
     */
    void onGuideStateChanged(AlertInfo guide, int queuePosition);

    /**
     * Carries no phase or queue place; onGuideResult and onGuideStateChanged report those.
     */
    void onGuideUpdated(AlertInfo guide);

    /**
     * The request reached a phase: 0-2 preparing, 3 data, 4 extra data, 5 map, 6 finishing, -1
     * ended.
     */
    void onGuideResult(AlertInfo guide, int phase);
}
