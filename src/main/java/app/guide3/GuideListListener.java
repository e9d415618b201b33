/*
 * Callbacks through which GuideListAdapter reports guide toggles, guide actions and link taps.
 */
package app.guide3;

import app.guide2.Trail;
import content.GuideItem;

public interface GuideListListener {

	void onGuideToggled(GuideListAdapter adapter, int position, boolean opened);
	void onGuideClicked(GuideListAdapter adapter, Trail item, int action);
	void onLinkClicked(GuideListAdapter adapter, GuideItem item, int position);
}
