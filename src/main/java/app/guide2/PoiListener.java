package app.guide2;

import alerts.AlertInfo;

/**
 * Receives the state changes of a trail and the news of its guide request.
 */
public interface PoiListener {
	
	/**
	 * Called when the guide request of a trail reaches a phase
	 * @param trail The trail related to the alert
	 * @param alert The guide request
	 * @param phase 0-2 preparing, 3 data, 4 extra data, 5 map, 6 finishing, -1 ended
	 */
	public void onRequestPhaseChanged(Trail trail, AlertInfo alert, int phase);
	
	/**
	 * Called when the guide request of a trail moves in the download queue
	 * @param trail The trail related to the alert
	 * @param alert The guide request
	 * @param queuePosition Place in the download queue, 0 when it runs
	 */
	public void onQueuePositionChanged(Trail trail, AlertInfo alert, int queuePosition);
	
	/**
	 * Called when the state of a trail changes
	 * @param trail The trail related to the alert
	 * @param state The new state
	 * @param oldState The state before the change 
	 */
	public void onTrailStateChanged(Trail trail, int state, int oldState);
	
	/**
	 * Dispatches the download progress of a trail's guide request
	 * @param trail The trail holding the alert
	 * @param alert The guide request
	 * @param progress 	Amount downloaded
	 * @param total Amount to download
	 */
	public void onDownloadProgress(Trail trail, AlertInfo alert, int progress, int total);
	
}
