package com.meldetec.rutando.tecnogetafe;

import app.guide2.Guide;
import app.guide2.Trail;

import action.LocationData;
import action.RouteRequest;

import com.meldetec.library.extensions.database.JGDatabase;

import com.meldetec.rutando.tecnogetafe.JGGallery.ImageItem;

import fragments.BaseFragment;

/*******************************************************************************
* Controller interface for the main map activity.
*
*/
public interface MapController {
	// Methods
	boolean openSystemSettings(int item);
	/**
	 * Returns whether the fragment was added.
	 */
	boolean pushFragment(BaseFragment fragment, String fragmentTag, int enterAnimation, int popExitAnimation);
	void showPoint(double latitude, double longitude, String title);
	void showArea(double startLatitude, double startLongitude, double endLatitude, double endLongitude, String title);
	BaseFragment findFragment(String tag);
	/**
	 * Opens a card of a guide. cardType, owner and program are passed through as the caller
	 * gives them.
	 */
	void openCard(String card, int cardType, int guideId, int owner, int program, String title, String extraA, String extraB);
	boolean openRequest(RouteRequest request, LocationData location);
	void setAudioEnabled(boolean enabled, boolean saveChanges);
	boolean hasStackedPanoramas();
	/**
	 * Looks up a navigation item by fragment tag.
	 */
	JGMainActivity.NavItem findNavItem(String fragmentTag);
	void releaseGuide(Guide guide);
	void showGallery(ImageItem[] items, JGDatabase source, int defaultIndex);
	void goBack();
	void setHelpPage(int page);
	Guide acquireGuide(int guideId);
	void setLocationMode(int mode, boolean saveChanges);
	/**
	 * Opens the trail as a guide or a card. The two ints are passed on unchanged.
	 */
	void openTrail(Trail trail, int owner, int program,String title);
	void setBusy(boolean value);
}
