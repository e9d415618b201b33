package app.guide2;

import alerts.AlertInfo;

/**
 * Receives selection, removal and move events for the alerts of a trail.
 */
public interface PoiListener {
	
	/**
	 * Called when an alert is deselected for a specific trail
	 * @param trail The trail related to the alert
	 * @param alert The deselected alert
	 * @param flags Flags pointing out which values have been changed
	 */
	public void onPoiDeselected(Trail trail, AlertInfo alert, int flags);
	
	/**
	 * Called when any alert of a trail is selected
	 * @param trail The trail related to the alert
	 * @param alert The selected alert
	 * @param flags Flags pointing out which values have been changed
	 */
	public void onPoiSelected(Trail trail, AlertInfo alert, int flags);
	
	/**
	 * Called when any alert of a trail is removed
	 * @param trail The trail related to the alert
	 * @param pos Position of removal
	 * @param index Index of the alert that occupies this position before the change 
	 */
	public void onPoiRemoved(Trail trail, int pos, int index);
	
	/**
	 * Dispatches position changes of alerts
	 * @param trail The trail holding the alert
	 * @param alert The alert that has been moved
	 * @param pos 	Position of removal
	 * @param index Index of the alert that occupies this position before the change 
	 */
	public void onPoiMoved(Trail trail, AlertInfo alert, int pos, int index);
	
}
