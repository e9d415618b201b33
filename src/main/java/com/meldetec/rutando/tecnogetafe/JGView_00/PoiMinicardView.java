/*
 * Shows one POI record as a card with its title, image, icon, description, a coordinate label, a
 * reference count and a live distance from the current GPS position. setPoi fills every part, then
 * calls refreshGeoLabel and refreshReferences, which decide which labels are visible. setGeoDevice
 * attaches one MapListener. Its status callback updates hasFix and inRange, its location callback
 * stores gpsPoint, and both then recompute the distance through updateDistance. The close button,
 * and a tap on the card when the POI has details, are reported to the MinicardListener.
 */
package com.meldetec.rutando.tecnogetafe.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldetec.rutando.tecnogetafe.R;

import app.guide2.PoiRecord;

import com.meldetec.library.extensions.JGTextManager;

import app.ui.ViewUtils;

import geo.GeoPoint;

import map.MapListener;
import map.MapView;

import fragments.MinicardListener;

public class PoiMinicardView extends RelativeLayout
{
	// Owned Vars:
	private MinicardListener listener;
	/**
	 * Set by setPoi. The refresh methods read it without a null check, so they run only after a
	 * POI has been given.
	 */
	private PoiRecord poi;
	// Visual Components:
	private TextView titleLabel;
	private TextView referencesLabel;
	private TextView distanceLabel;
	private ImageView infoIcon;
	private ImageView actionIcon;
	private TextView geoLabel;
	private TextView infoLabel;
	private ImageView minicardImage;
	private ImageView poiIcon;
	private ScrollView infoScroll;

	// GeoDevice & gpsPoint <=> Distance vars
	private MapView geoDevice;
	/**
	 * Passed to MapView.addListener when a device is attached, and pushed to an already attached
	 * device by setGeoMode.
	 */
	private int geoMode;
	private MapListener geoDeviceListener;
	/**
	 * True only when the POI is trackable and the device has reported a GPS fix; updateDistance
	 * does nothing while it is false.
	 */
	private boolean inRange;
	/**
	 * Holds the POI's own coordinates, copied in refreshGeoLabel; distances are measured from it
	 * to gpsPoint.
	 */
	private GeoPoint currentPosition;
	private boolean hasFix;
	/**
	 * Last position from the location callback. It is null until the first one arrives, and no
	 * distance is shown until then.
	 */
	private GeoPoint gpsPoint;

	private String gpsFormat;
	private String distanceFormat;
	private String referencesFormat;


	private void init(Context context)
	{
		// Inflates the card layout into this view itself, so every findViewById below searches
		// that layout.
		inflate(context, R.layout.jgview_00_poi_minicard, this);

		ImageButton btnClose = findViewById(R.id.btnClose);
		if(btnClose!=null)
		{
			btnClose.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Closing is left to the listener; with no listener the button does nothing.
					if(listener!=null)
						listener.onCloseClicked(PoiMinicardView.this);
				}
			});
		}


		// GEO+LOCATION Init
		inRange = false;
		geoDevice = null;
		geoDeviceListener = null;
		currentPosition = new GeoPoint(0,0);

		// Getting references of all components:
		titleLabel = findViewById(R.id.descripTitle);
		// Skipped while the view is drawn in a layout editor, so the preview does not run
		// ViewUtils.
		if(!isInEditMode())	ViewUtils.selectAndFocus(titleLabel);
		minicardImage = findViewById(R.id.imgMinicard);
		infoIcon = findViewById(R.id.imgInfo);
		actionIcon = findViewById(R.id.imgAction);
		geoLabel = findViewById(R.id.geoLabel);
		referencesLabel = findViewById(R.id.referencesLabel);
		infoLabel = findViewById(R.id.infoLabel);
		distanceLabel = findViewById(R.id.distanceLabel);
		poiIcon = findViewById(R.id.icnPoi);

		geoMode = 0;

		// The keys are looked up only when a JGTextManager instance exists; otherwise the three
		// formats stay null until the fallback below.
		if(JGTextManager.getInstance()!=null)
		{
			referencesFormat = JGTextManager.getInstance().getText("view_00_minicard_references");
			gpsFormat 		= JGTextManager.getInstance().getText("global_gps_format_poi");
			distanceFormat	= JGTextManager.getInstance().getText("global_distance_poi");
		}

		// Falls back to a plain "%s" so String.format never gets a null format.
		if(gpsFormat==null)		gpsFormat	   = "%s";
		if(distanceFormat==null)distanceFormat = "%s";
		if(referencesFormat==null)referencesFormat = "%s";

		infoScroll = findViewById(R.id.scrollInfo);
	}


	/// Miniricard: Info section
	private void refreshGeoLabel()
	{
		// hasFix comes from the last onStatusChanged call and stays false until a device reports a
		// fix.
		inRange = poi.isTrackable() && hasFix;

		currentPosition.set(poi.getLatitude(), poi.getLongitude());

		// Only a POI in range gets a distance; any other clears the previous POI's one.
		if(inRange)
		{
			updateDistance();
		}
		else
		{
			setDistance(-1);
		}

		// Poi GeoRef?
		if(poi.isGeoReferenced())
		{
			if(geoLabel!=null)
			{
				// formatCoordinates receives longitude first, then latitude.
				geoLabel.setText(String.format(gpsFormat, JGTextManager.getInstance().formatCoordinates(currentPosition.longitude, currentPosition.latitude)));
				geoLabel.setVisibility(VISIBLE);
			}
		}
		else
		{
			ViewUtils.setVisibility(geoLabel, GONE);
		}
	}

	private void refreshReferences()
	{
		// Poi Log?
		if(poi.hasReferences())
		{
			if(referencesLabel!=null)
			{
				// Example: with the fallback format "%s" and a count of 3, the label reads "3".
				referencesLabel.setText(String.format(referencesFormat, poi.getReferenceCount()));
				referencesLabel.setVisibility(VISIBLE);
			}
		}
		else
		{
			ViewUtils.setVisibility(referencesLabel, GONE);
		}

	}


	//////////////////////: DISTANCIA A PUNTO:
	private void updateDistance()
	{
		if(inRange && gpsPoint!=null)
		{
			// The double from distanceTo is narrowed to float for setDistance.
			double distance = currentPosition.distanceTo(gpsPoint);
			setDistance((float)distance);
		}
	}
	//////////////////////: DISTANCIA A PUNTO.




	// INSTANCES + Listeners
	private OnClickListener minicardClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Installed by setPoi only for POIs with details, so a tap on a card without details
			// never reaches here.
			if(listener!=null && poi!=null)	listener.onMinicardClick(PoiMinicardView.this, poi);
		}
	};


	// Getters & Setters
	public MinicardListener getListener()
	{
		return listener;
	}

	public void setListener(MinicardListener listener)
	{
		this.listener = listener;
	}

	public PoiRecord getPoi()
	{
		return poi;
	}

	public void setPoi(PoiRecord value)
	{
		poi=value;
		// value is read directly for its title, image, icon and flags, so it must not be null.
		if(titleLabel!=null)		titleLabel.setText(value.getTitle());
		if(minicardImage!=null)
		{
			// retainImage and releaseImage bracket the single getImage call.
			value.retainImage();
			minicardImage.setImageDrawable(poi.getImage());
			value.releaseImage();
		}
		if(poiIcon!=null)			poiIcon.setImageBitmap(  poi.getIcon(4).getBitmap()  );
		// Runs after poi is stored, because both refresh methods read the field.
		refreshGeoLabel();
		refreshReferences();
		if(infoLabel!=null)			infoLabel.setText(value.getDescription());
		// Resets the description scroll to the top, so a new POI does not open at the previous
		// scroll position.
		if(infoScroll!=null)	infoScroll.smoothScrollTo(0, 0);
		ViewUtils.setVisibility(actionIcon, value.hasDetails()?View.VISIBLE:View.GONE);
		ViewUtils.setVisibility(infoIcon, value.hasDetails()?View.VISIBLE:View.GONE);
		// Passing null removes any card listener left over from an earlier POI that had details.
		setOnClickListener(value.hasDetails()?minicardClickListener:null);
	}

	public PoiMinicardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}


	/**
	 * A negative distance clears the label; otherwise it is formatted through JGTextManager and
	 * distanceFormat.
	 */
	public void setDistance(float distance)
	{
		// Negative distance clears the label
		if(distanceLabel!=null)	distanceLabel.setText(distance<0?"":String.format(distanceFormat, JGTextManager.getInstance().formatDistanceFull(distance)));
	}


////////////////////////////////////////////////////////////////////////////


	public void setGeoDevice(MapView aGeoDevice)
	{
		// Eliminacion del Listener antiguo si lo hubiera:
		if(geoDevice!=null)
			geoDevice.removeListener(geoDeviceListener);

		// Setear GeoDevice como campo local:
		geoDevice = aGeoDevice;

		if(geoDevice!=null)
		{
			// Creando y añadiendo el Listener
			if(geoDeviceListener==null)
			{
				// Created once and reused for every later device, so removeListener above is
				// always given the same instance that was added.
				geoDeviceListener = new MapListener()
				{
					@Override
					public void onStatusChanged(MapView mapView, boolean enabled, boolean gpsFix)
					{
						// inRange is recomputed here as well, because refreshGeoLabel runs only on
						// setPoi.
						hasFix = gpsFix;
						inRange = (poi!=null && poi.isTrackable() && hasFix);
						updateDistance();
					}

					@Override
					public void onRangeChanged(MapView mapView, float accuracy)
					{
						//No Hace Nada
					}

					@Override
					public void onLocationChanged(MapView mapView, GeoPoint position, float accuracy)
					{
						setGPSPoint(position);
					}
				};
			}

			geoDevice.addListener(geoDeviceListener, geoMode);
		}
		else
		{
			// With no device there are no position updates, so the distance label is cleared.
			setDistance(-1);
		}
	}

	private void setGPSPoint(GeoPoint position)
	{
		gpsPoint = position;
		updateDistance();
	}




	public void setGeoMode(int mode)
	{
		// An unchanged mode skips the call. A mode set while no device is attached is only stored
		// and is used at the next addListener.
		if(geoMode!=mode)
		{
			geoMode = mode;

			if(geoDevice!=null && geoDeviceListener!=null)
				geoDevice.setListenerMode(geoDeviceListener, mode);
		}
	}


}
