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
	boolean hasItem(int row);
	/**
	 * Returns whether the marker was added.
	 */
	boolean addMarker(BaseFragment fragment, String title, int flags, int row);
	void showPoint(double latitude, double longitude, String title);
	void showArea(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude, String title);
	BaseFragment findLayer(String title);
	/**
	 * Opens the info window for a map row. flags, kind and id are passed through as the caller
	 * gives them.
	 */
	void showInfoWindow(String infoTitle, int flags, int row, int kind, int id, String contents, String title, String picture);
	boolean isVisibleIn(RouteRequest request, LocationData region);
	void setControlsVisible(boolean value, boolean animate);
	boolean isLoading();
	/**
	 * Looks up a navigation panel by value.
	 */
	JGMainActivity.NavItem findPanel(String value);
	void setCamera(Guide guide);
	void loadItems(ImageItem[] items, JGDatabase source, int controller);
	void refresh();
	void selectTab(int n);
	Guide getFragment(int index);
	void setItemChecked(int i, boolean b);
	/**
	 * Draws the trail as an overlay. The two ints are passed on unchanged.
	 */
	void addOverlay(Trail trail, int i, int i1,String trailName);
	void setBusy(boolean value);
}
