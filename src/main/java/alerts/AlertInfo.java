package alerts;

import guides.TrailListener;

/**
 * One guide download request: the trail it is for, the version it brings, where it stands (status
 * 0 queued, 1 downloading, 6 finishing; phase -1..6) and its progress. Changes are reported to the
 * trail that holds it, on the UI thread.
 */
public class AlertInfo {

    private final int trailId;
    private int version;
    private int status;
    private int state;
    private int queuePosition;
    private int progress;
    private int total;
    private int order;
    /**
     * Once set it stays set; the worker checks it to stop writing and to skip installing.
     */
    private boolean discarded;
    private TrailListener listener;

    public AlertInfo(int trailId, int version) {
        this.trailId = trailId;
        this.version = version;
    }

    public int getTrailId() {
        return trailId;
    }

    public int getVersion() {
        return version;
    }

    void setVersion(int version) {
        this.version = version;
    }

    public int getStatus() {
        return status;
    }

    public int getState() {
        return state;
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Order of a restored request among the others, from 1.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    public void discard() {
        discarded = true;
    }

    boolean isDiscarded() {
        return discarded;
    }

    public void setListener(TrailListener listener) {
        this.listener = listener;
    }

    /**
     * Only a real change reaches the listener; the same position again reports nothing.
     */
    void setQueuePosition(int position) {
        if (position != queuePosition) {
            queuePosition = position;
            if (listener != null) {
                listener.onGuideStateChanged(this, position);
            }
        }
    }

    /**
     * Reported on every call, even when the values have not changed.
     */
    void setProgress(int progress, int total) {
        this.progress = progress;
        this.total = total;
        if (listener != null) {
            listener.onGuideUpdated(this);
        }
    }

    /**
     * Moves the request to a phase with the given status; the listener's onGuideResult sees both.
     */
    void setPhase(int status, int phase) {
        // Both are set before the listener runs, so onGuideResult can read getStatus and getState.
        this.status = status;
        this.state = phase;
        if (listener != null) {
            listener.onGuideResult(this, phase);
        }
    }
}
