/*
 * Shows one guide on a map. onCreateView acquires the guide through mapController using the host
 * nav item's guide id, wires the views, registers guideListener and only then calls startLoad. The
 * guide's callbacks set poisLoaded and mapRef, which decide whether the POI list and reference map
 * buttons do anything. onGuideLoaded moves the map to the guide's origin and selects the POI given
 * by the opening link. The POI list returns its choice through deliverResult, and onDestroyView
 * releases the guide that onCreateView acquired.
 */
package app.guide;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.JGView_00.PoiMinicardView;
import com.meldetec.rutando.tecnogetafe.JGView_04.MapRef.MapRefFragment;
import com.meldetec.rutando.tecnogetafe.JGView_04.ScaleView;
import com.meldetec.rutando.tecnogetafe.R;

import java.util.List;

import app.guide2.Guide;
import app.guide2.GuideListener;
import app.guide2.MapRef;
import app.guide2.PoiRecord;
import app.guide2.SceneListenerAdapter;
import app.guide2.Trail;
import app.poi.PoiInfoView;
import app.poi.PoiListAdapter;
import app.poi.PoiListFragment;
import app.ui.ViewUtils;
import fragments.BaseFragment;
import fragments.MinicardListener;
import fragments.MinicardListenerAdapter;
import geo.GeoPoint;
import geo.MapPoint;
import layers.MarkerLayer;
import map.MapListener;
import map.MapView;

/**
 * The screen of one downloaded guide: its map with the scale, the selected POI's bubble and
 * minicard, and the POI list and reference map panels. A POI chosen in the list, or given by the
 * link that opened the screen ("poi" extra), is selected; the minicard or the bubble opens its
 * card.
 */
public class BaseGuideFragment extends BaseFragment {

    /**
     * Zoom applied each time a POI is selected.
     */
    private static final float POI_ZOOM = 14;

    private Guide guide;
    private JGMainActivity.NavItem host;
    private MapView mapView;
    private ScaleView scaleView;
    private PoiMinicardView minicardView;
    private PoiInfoView bubble;
    private MapRef mapRef;
    private MapRefFragment mapRefFragment;
    /**
     * Holds the "poi" extra until the guide has loaded; it is cleared once used, so a later load
     * does not select it again.
     */
    private String pendingPoi;
    /**
     * Set by onPoiLayer; until then the list and reference map buttons do nothing.
     */
    private boolean poisLoaded;

    private final GuideListener guideListener = new SceneListenerAdapter() {
        @Override
        public void onPoiLayer(Guide guide, MarkerLayer poiLayer) {
            poisLoaded = true;
        }

        @Override
        public void onMapRef(Guide guide, MapRef ref) {
            mapRef = ref;
        }

        @Override
        public void onGuideLoaded(Guide guide) {
            // The load can end after onDestroyView has set mapView to null.
            if (mapView == null) {
                return;
            }
            mapView.moveTo(guide.getOrigin(), null, (float) guide.getOriginZoom());
            if (pendingPoi != null) {
                // An unknown id gives a null POI, and selectPoi(null) just hides the minicard.
                selectPoi(guide.getPoi(pendingPoi));
                pendingPoi = null;
            }
        }
    };

    private final MapListener cameraListener = new MapListener() {
        @Override
        public void onMapMoved(MapView view, GeoPoint target, float zoom) {
            // Map units per pixel, e.g. a visible width of 2000 on a 1000 px view gives 2; skipped
            // before measuring, when the width is 0.
            if (scaleView != null && view.getMeasuredWidth() > 0) {
                scaleView.setScale((float) (view.getVisibleArea().getWidth() / view.getMeasuredWidth()));
            }
            if (mapRefFragment != null) {
                // Keeps the open reference map's frame in step with the main map.
                mapRefFragment.setDrawableArea(view.getVisibleArea());
            }
        }
    };

    private final MinicardListener minicardListener = new MinicardListenerAdapter() {
        @Override
        public void onMinicardClick(PoiMinicardView view, PoiRecord poi) {
            openCard(poi);
        }

        @Override
        public void onCloseClicked(PoiMinicardView view) {
            selectPoi(null);
        }
    };

    public static BaseFragment createGuideFragment() {
        return new BaseGuideFragment();
    }

    @Override
    protected String getFragmentName() {
        return "GuideFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jgview_04_guide, container, false);
        host = getNavItem();
        // Without a nav item only the layout is returned, and guide and mapView stay null; the
        // lifecycle methods check for that.
        if (host == null) {
            return view;
        }
        // Paired with releaseGuide in onDestroyView.
        guide = mapController.acquireGuide(host.getGuideId());
        Trail trail = host.getTrail();
        if (trail != null) {
            ViewUtils.setText(view.findViewById(R.id.bannerTitle), trail.getTitle());
            // The trail is only needed for the title and is released at once.
            trail.release();
        }
        mapView = view.findViewById(R.id.mapView);
        mapView.addListener(cameraListener, 0);
        scaleView = view.findViewById(R.id.scaleView);
        minicardView = view.findViewById(R.id.minicardView);
        minicardView.setListener(minicardListener);
        minicardView.setGeoDevice(mapView);
        minicardView.setGeoMode(host.getLocationMode() > 0 ? 2 : 0);
        ViewUtils.setClickListener(view.findViewById(R.id.btnPoiList), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPoiList();
            }
        });
        ViewUtils.setClickListener(view.findViewById(R.id.btnMapRef), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMapRef();
            }
        });
        ViewUtils.setClickListener(view.findViewById(R.id.btnLocation), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read from the host at each click, so it flips between 1 and 0; the
                // minicard's geo mode and the button state follow the new mode.
                int mode = host.getLocationMode() > 0 ? 0 : 1;
                mapController.setLocationMode(mode, true);
                minicardView.setGeoMode(mode > 0 ? 2 : 0);
                ViewUtils.setSelectedState(v, mode > 0);
            }
        });
        ViewUtils.setSelectedState(view.findViewById(R.id.btnLocation), host.getLocationMode() > 0);
        pendingPoi = host.getExtra("poi");
        // The listener is registered before startLoad, so it receives the load's callbacks.
        guide.addListener(guideListener);
        guide.startLoad();
        return view;
    }

    private void selectPoi(PoiRecord poi) {
        // The previous bubble is detached first, so at most one bubble shows.
        if (bubble != null) {
            bubble.detach(mapView);
            bubble = null;
        }
        if (poi == null) {
            ViewUtils.setVisibility(minicardView, View.GONE);
            return;
        }
        mapView.moveTo(poi.getPosition(), poi.hasLocation() ? poi.getLocation().toGeoPoint() : null, POI_ZOOM);
        minicardView.setPoi(poi);
        minicardView.setVisibility(View.VISIBLE);
        // The map is centred on the POI, so its bubble points at the middle of the map.
        bubble = new PoiInfoView(getContext());
        bubble.setItem(poi);
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCard(((PoiInfoView) v).getItem());
            }
        });
        // The bubble is placed only after it is attached; the null check covers a selection
        // cleared before that callback runs.
        bubble.attach(mapView, -1, new Runnable() {
            @Override
            public void run() {
                if (bubble != null) {
                    bubble.place(new PointF(mapView.getMeasuredWidth() * 0.5f, mapView.getMeasuredHeight() * 0.5f));
                }
            }
        });
    }

    private void openCard(PoiRecord poi) {
        // A POI without details opens nothing.
        if (poi != null && poi.hasDetails()) {
            launch(poi.getFicha(), poi.getType(), host, host.getTitle(), host.getName());
        }
    }

    private void openPoiList() {
        if (poisLoaded) {
            // The list gets every POI of the guide; its choice comes back through deliverResult.
            PoiListFragment list = PoiListFragment.newInstance(
                    new PoiListAdapter((List<PoiRecord>) guide.getPois(null), getContext()));
            mapController.pushFragment(list, "POIListFragment", R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_down);
        }
    }

    private void openMapRef() {
        // Needs both the POIs and the guide's reference map.
        if (poisLoaded && mapRef != null) {
            mapRefFragment = MapRefFragment.newInstance();
            mapRefFragment.setSelectedMapRef(mapRef);
            mapRefFragment.setDrawableArea(mapView.getVisibleArea());
            mapRefFragment.setPois(guide.getPois(null));
            mapRefFragment.setPointListener(new MapRefFragment.PointListener() {
                @Override
                public void onPointSelected(MapPoint position) {
                    // A point chosen on the reference map moves the main map there and keeps the
                    // current zoom.
                    mapView.moveTo(position, null, mapView.getZoom());
                }
            });
            mapController.pushFragment(mapRefFragment, "MapRefFragment", R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_down);
        }
    }

    /**
     * The POI list hands back the chosen POI's id.
     */
    @Override
    public void deliverResult(Bundle result, String fromTag) {
        // Once the reference map closes, the camera listener stops updating it; any other result
        // carries the chosen POI's id.
        if ("MapRefFragment".equals(fromTag)) {
            mapRefFragment = null;
        } else if (result != null && guide != null) {
            selectPoi(guide.getPoi(result.getString("poiId")));
        }
    }

    /**
     * Help opens at the guide's page while this screen shows.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Help page 2 is used while this screen is started.
        mapController.setHelpPage(2);
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onStop() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            // The map is destroyed before the guide is released, and both references are cleared
            // so the checks above see them as gone.
            mapView.onDestroy();
            mapView = null;
        }
        if (guide != null) {
            mapController.releaseGuide(guide);
            guide = null;
        }
        super.onDestroyView();
    }
}
