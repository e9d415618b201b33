/*
 * Lists points of interest from a PoiListAdapter, filtered by a search box, and returns the one
 * the user taps. A tap stores the record's id under "poiId" in the bundle returned by getResult
 * and closes the panel through mapController.goBack. When the navigation item has a location mode
 * above 0, a MapView is created only to feed location updates into the adapter so rows can show
 * distances. Closing while the search field has focus first clears the focus and closes 400 ms
 * after the focus is lost.
 */
package app.poi;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;

import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.R;

import app.guide2.PoiRecord;

import com.meldetec.library.extensions.JGTextManager;
import app.ui.ViewUtils;

import geo.GeoPoint;

import map.MapListener;
import map.MapView;

import fragments.BaseFragment;

public class PoiListFragment extends BaseFragment {
    private PoiListAdapter adapter = null;
    private MapView mapView = null;
    private ListView listView = null;
    private SearchView searchView = null;
    private ImageButton hideKeyboardButton = null;
    private Bundle selectionExtras = null;
    private boolean selectionPending = false;
    /**
     * Set when closing was asked for while the search field had focus; the focus listener then
     * does the delayed close instead of hidePoiListListener.
     */
    private boolean keyboardHidePending = false;
    private boolean searchHasFocus = false;
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            if (adapter != null) {
                // Every change of the query text refilters the adapter; returning true marks the
                // event as handled.
                adapter.getFilter().filter(newText);
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting only drops focus; the list already shows the rows filtered while typing.
            searchView.clearFocus();
            return true;
        }
    };

    View.OnClickListener clearFocusListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (searchView != null) {
                searchView.clearFocus();
            }
        }
    };

    View.OnClickListener hidePoiListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With the field focused, clearing focus fires the focus listener, which closes the
            // panel after a delay; otherwise the panel closes right away.
            keyboardHidePending = searchHasFocus;
            clearFocusListener.onClick(v);
            if (!keyboardHidePending) {
                closeActivityPanel();
            }
        }
    };

    @Override
    protected String getFragmentName() {
        return "POIListFragment";
    }

    private void closeActivityPanel() {
        if (mapController != null) {
            mapController.goBack();
        }
    }

    /**
     * Only unhooks the adapter; the field keeps the reference so setPoiAdapter can rebind the same
     * adapter when a new view is built.
     */
    private void detachAdapter() {
        if (adapter != null) {
            adapter.setItemClickListener(null);
            adapter.recycle();
        }
    }

    public static PoiListFragment newInstance(PoiListAdapter poiAdapter) {
        PoiListFragment fragment = new PoiListFragment();
        fragment.setPoiAdapter(poiAdapter);
        return fragment;
    }

    private void setupMap() {
        mapView.setMarkerScale(0.5f);
        mapView.addListener(new MapListener() {
            @Override
            public void onStatusChanged(MapView view, boolean enabled, boolean hasFix) {
                if (adapter != null) {
                    // Distances are shown only while the location source reports a fix.
                    adapter.setDistanceEnabled(hasFix);
                }
            }

            @Override
            public void onLocationChanged(MapView view, GeoPoint location, float accuracy) {
                if (adapter != null) {
                    adapter.updateUserLocation(location);
                    if (listView != null) {
                        // Visible rows are children 0 to count inclusive: with first visible
                        // position 3 and last 7, count is 4 and five rows are updated. Each child
                        // is cast to PoiItemView, so every row view must be one.
                        int count = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                        for (int i = 0; i <= count; i++) {
                            PoiItemView row = (PoiItemView) listView.getChildAt(i);
                            adapter.updateRowDistance(row);
                        }
                    }
                }
            }
        }, 2);
    }

    private View bindViews(View view,
                           JGMainActivity.NavItem navItem) {
        // Each new view starts with no selection, so one tap is accepted again.
        selectionExtras = null;
        selectionPending = false;

        if (view != null) {
            // Disable distance computations before loading the map
            if (adapter != null) {
                adapter.setDistanceEnabled(false);
            }
            // Without a location mode no MapView exists, so distances stay off for this view.
            if (navItem.getLocationMode() > 0) {
                mapView = new MapView(getContext());
                setupMap();
            }

            hideKeyboardButton = view.findViewById(R.id.btnHideKeyboard);
            ViewUtils.setVisibility(hideKeyboardButton, View.GONE);

            searchView = view.findViewById(R.id.searchView);
            if (searchView != null) {
                // The search widget's own icons and text field are looked up by their platform ids
                // by name and restyled with the app's drawables, color, font and size.
                ViewUtils.setChildImageResource(searchView, getResources().getIdentifier("android:id/search_button", null, null),
                        R.drawable.poi_icon_button_search);
                ViewUtils.setChildImageResource(searchView, getResources().getIdentifier("android:id/search_close_btn", null, null),
                        R.drawable.poi_icon_button_clear);
                ViewUtils.setChildImageResource(searchView, getResources().getIdentifier("android:id/search_mag_icon", null, null),
                        R.drawable.poi_icon_button_search);
                EditText text = (EditText)ViewUtils.findChildView(searchView,
                        getResources().getIdentifier("android:id/search_src_text", null, null));
                if (text != null) {
                    text.setTextColor(ViewUtils.getColorCompat(getActivity(), R.color.poi_search));
                    text.setHintTextColor(ViewUtils.getColorCompat(getActivity(), R.color.poi_search));
                    text.setTypeface(JGTextManager.getInstance().getFont(getString(R.string.fntDINCondBold)));
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.view_04_search_title));
                }
                searchView.setOnQueryTextListener(queryListener);
                // Clears any query left from an earlier view without submitting it.
                searchView.setQuery("", false);
                if (hideKeyboardButton != null) {
                    hideKeyboardButton.setOnClickListener(clearFocusListener);
                }
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View focusedView, boolean hasFocus) {
                        searchHasFocus = hasFocus;
                        // The hide-keyboard button is shown only while the field has focus.
                        ViewUtils.setVisibility(hideKeyboardButton, hasFocus ? View.VISIBLE : View.GONE);
                        if (keyboardHidePending && !searchHasFocus) {
                            // The close runs 400 ms later through the search view's handler, not
                            // inside the focus callback.
                            searchView.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    closeActivityPanel();
                                }
                            }, 400);
                        }
                    }
                });
            }
            ViewUtils.setClickListener(view.findViewById(R.id.btnHidePOIList), hidePoiListListener);
            listView = view.findViewById(R.id.listView);
            // Also puts back the row click listener that onDestroyView took off the adapter.
            setPoiAdapter(adapter);
        }
        return view;
    }

    public void setPoiAdapter(PoiListAdapter poiAdapter) {
        // The old adapter, possibly the same object, is unhooked first so only one click listener
        // is installed at a time. newInstance calls this before any view exists, so listView is
        // null then and bindViews binds the list later.
        detachAdapter();
        adapter = poiAdapter;
        if (listView != null) {
            listView.setAdapter(poiAdapter);
        }
        if (adapter != null) {
            adapter.setItemClickListener(new PoiListAdapter.ItemClickListener() {
                @Override
                public void onItemClick(PoiListAdapter source, PoiRecord record) {
                    // selectionPending lets only the first tap through; later taps are ignored
                    // until bindViews resets the flag for a new view.
                    if ((record != null) && (!selectionPending)) {
                        selectionPending = true;
                        selectionExtras = new Bundle();
                        // Whoever reads getResult finds the tapped record's id under the key
                        // poiId.
                        selectionExtras.putString("poiId", record.getId());
                        // The null view passed here is only forwarded to clearFocusListener, which
                        // does not read it.
                        hidePoiListListener.onClick(null);
                    }
                }
            });
        }
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public Bundle getResult() {
        // Null until a row has been tapped in the current view.
        return selectionExtras;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The panel name must match getFragmentName so the fragment finds its own nav item.
        return bindViews(inflater.inflate(R.layout.fragment_poilist, container, false),
                         mapController.findNavItem("POIListFragment"));
    }

    @Override
    public void onDestroyView() {
        // The map, the list binding and the adapter listener are released together; mapView keeps
        // its reference and bindViews creates a new one when the nav item needs it.
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        detachAdapter();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // The map follows the fragment's start and stop, not its resume and pause.
        if (mapView != null) mapView.onResume();
        super.onStart();
    }

    @Override
    public void onStop() {
        if (mapView != null) mapView.onPause();
        super.onStop();
    }
}
