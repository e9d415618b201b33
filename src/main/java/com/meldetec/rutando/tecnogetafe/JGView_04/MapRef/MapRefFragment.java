/*
 * Hosts a MapRefView and keeps the map reference, drawable area and POI list it should show, so
 * they can be set before or after the view exists. bindView connects the view's point callback to
 * the fragment's PointListener and wires the hide button. applySelection then pushes the stored
 * values into the newly created view. Later setters update both the stored copy and the view when
 * it is present.
 */
package com.meldetec.rutando.tecnogetafe.JGView_04.MapRef;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.tecnogetafe.R;

import java.util.List;

import app.guide2.MapRef;

import app.ui.ViewUtils;

import geo.MapPoint;

import area.DrawableArea;

import fragments.BaseFragment;

public class MapRefFragment extends BaseFragment
{
	// All Vars:
	private MapRef selectedMapRef;
	private MapRefView mapRefView;
	private DrawableArea pendingDrawableArea;
	private PointListener pointListener;
	/**
	 * Untyped list handed directly to MapRefView.setPOIS, which casts each element to PoiRecord.
	 */
	private List pois;

	// Interfaces: Listeners
	public interface PointListener
	{
		void onPointSelected(MapPoint position);
	}



	// CONSTRUCTION/DESTRUCTION:
	public MapRefFragment()
	{}
	
	public static MapRefFragment newInstance()
	{
		return new MapRefFragment();
	}
	
	

	// LISTENERS (CORE)
    View.OnClickListener hideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mapController is inherited from BaseFragment; while it is null, the hide button does
            // nothing.
            if(mapController !=null)
            	mapController.goBack();
        }
    };


	
	// READ XML LAYOUTS:
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.fragment_map_ref, container, false);
		// bindView also applies any map reference, area and POIs that were set before the view was
		// created.
		return bindView(result);
	}

	@Override
	protected String getFragmentName() {
		return "MapRefFragment";
	}


	// AUX Methods:
    // Add ACTIONS & GOTO Click Listeners
	private View bindView(View view) {
		if (view != null) {
			// Find ESSENTIAL components& REF:
			mapRefView = view.findViewById(R.id.mapRefView);

			if(mapRefView!=null)
			{
				mapRefView.setListener(new MapRefView.MapRefListener()
				{
					@Override
					public void onPointSelected(MapPoint position)
					{
						// Points selected before a PointListener is set are dropped.
						if(pointListener!=null)
							pointListener.onPointSelected(position);
					}
				});
			}

            // HIDE BUTTONS:
            ViewUtils.setClickListener(view.findViewById(R.id.btnHideMapRef), hideClickListener);

			applySelection();
		}
		return view;
	}


	private void applySelection()
	{
		// Map Drawable Area Set <-- Initial GUI Configuration Values:
		if(mapRefView!=null)
		{
			mapRefView.setSelectedMapRef( selectedMapRef );
			// A null pending area is not pushed, so the view keeps the area it already has.
			if(pendingDrawableArea!=null)
			{
				mapRefView.setDrawableArea(pendingDrawableArea);
			}
			mapRefView.setPOIS( pois );
		}
	}

	
	// PUBLIC API:
	public void setDrawableArea(DrawableArea drawableArea)
	{
		pendingDrawableArea = drawableArea; // Kept so that applySelection can restore it when the view is rebuilt.
		if(mapRefView!=null)
		{
			mapRefView.setDrawableArea(drawableArea);
		}
	}


	/////////////////////////: SELECTED MAP REF:
	public void setPointListener(PointListener listener)
	{
		pointListener = listener;
	}

    public void setSelectedMapRef(MapRef aMapRef)
    {
		// Compared by identity, so setting the same object again does not reapply the selection.
		if(selectedMapRef!=aMapRef)
		{
			selectedMapRef = aMapRef;
			applySelection();
		}
	}

	public void setPois(List _pois)
	{
		// Stored even without a view, so applySelection can use it once the view is built.
		pois = _pois;
		//////// Map REF:
		if(mapRefView!=null)
			mapRefView.setPOIS(_pois);
	}
}
