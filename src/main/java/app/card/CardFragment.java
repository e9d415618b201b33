/*
 * Shows one guide card: banner text, title, icon, location text, a media content area and
 * panorama, route and video buttons. onCreateView passes the navigation item to bindView, which
 * acquires the guide, builds CardData from its access rules and fills the layout. onDestroyView
 * tears down the map and gallery and releases the guide. When the item's location mode is positive
 * and the card has a location, a MapView listener tracks the map target and distance, and
 * startNavigation later reads that target under the fragment's lock. The three buttons share one
 * click listener that dispatches on an integer tag.
 */
package app.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.JGView_05.ContentView;
import com.meldetec.rutando.tecnogetafe.R;

import fragments.BaseFragment;
import geo.GeoPoint;
import app.guide2.Guide;
import app.guide2.Trail;
import com.meldetec.rutando.tecnogetafe.JGGallery.ImageItem;
import services.Analytics;
import map.MapListener;
import map.MapView;
import model.CardData;
import model.CardItem;
import model.Waypoint;
import action.RouteRequest;
import com.meldetec.library.extensions.JGTextManager;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CardFragment extends BaseFragment {
    /**
     * Navigation item the card was opened from; launch forwards its title and name and does
     * nothing while it is null.
     */
    private JGMainActivity.NavItem host;
    private CardData cardData;
    private int guideId;
    private Guide guide;
    /**
     * Lazy cache built by getMapItems and reset to null on each bindView so it follows the current
     * cardData.
     */
    private ImageItem mapItems[];
    private ImageView logo;
    private ContentView contentView;
    private MapView mapView;
    /**
     * cardLocation is set only when the card has geo data; mapTarget holds the last target
     * reported by the map and is cleared when the map controls hide.
     */
    private GeoPoint cardLocation,mapTarget;
    private TextView geoLabel, distanceLabel;
    /**
     * Takes one %s for the formatted distance and falls back to "%s", which shows the distance
     * alone.
     */
    private String distanceFormat;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tags come from setupButton: 0 is panorama, 1 is route and 2 is video; any other tag
            // is ignored.
            if (view != null)
                switch ((Integer)view.getTag()) {
                    case 0: onPanoramaClick(); break;
                    case 1: onRouteClick(); break;
                    case 2: onVideoClick(); break;
                }
        }
    };

    public static CardFragment newInstance() {
        return new CardFragment();
    }

    @Override
    protected String getFragmentName() {
        return "CardFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getNavItem may return null, in which case bindView returns the inflated layout with
        // nothing bound.
        return bindView(inflater.inflate(R.layout.fragment_jgview_05_card, container, false), getNavItem());
    }

    @Override
    public void onDestroyView() {
        if (mapView != null)
            mapView.onDestroy();
        if (contentView != null)
            contentView.clearGallery();
        cardData = null;
        if (guide != null) {
            // Releases the guide acquired in bindView and clears the field, so a later call does
            // not release it a second time.
            mapController.releaseGuide(guide);
            guide = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // onStart resumes the content media and onStop pauses it; the map follows the fragment,
        // resumed on start and paused on stop.
        ViewUtils.startAnimation(logo, getContext(),
                android.R.anim.fade_in, 500, 500);
        if (contentView != null)
            contentView.resumeMedia();
        if (mapView != null)
            mapView.onResume();
        super.onStart();
    }

    @Override
    public void onStop() {
        ViewUtils.stopAnimation(logo);
        if (contentView != null)
            contentView.pauseMedia();
        if (mapView != null)
            mapView.onPause();
        super.onStop();
    }

    protected View bindView(View view, /*@Nullable*/ final JGMainActivity.NavItem item) {
        setScreenMode(3);
        host = item;
        // Cleared so that the first gallery request rebuilds the items from the new cardData.
        mapItems = null;

        if (view != null && item != null) {
            // Shows card
            logo = view.findViewById(R.id.logo);
            guideId = item.getGuideId();
            // guide is used further on for the access rules without a null check, so acquireGuide
            // must return a Guide for this id.
            guide = mapController.acquireGuide(guideId);
            // Shows items banner or custom banner from host
            if (!item.hasTitle()) {
                final Trail trail = item.getTrail();
                // After whatever splitLinesInto adds for the title, entries follow as a key then
                // its value: "guide" with the trail text, then "guidePackage" with the area text.
                List<String> tokens = JGTextManager.splitLinesInto("guideName", trail.getTitle(), new ArrayList<String>());
                tokens.add("guide");
                tokens.add(trail.getText());
                tokens.add("guidePackage");
                tokens.add(trail.getAreaText());
                // The banner's layout text is treated as a template and rewritten with the tokens,
                // and the result is stored on the item, so a later bind of the same item takes the
                // else branch and shows the stored strings.
                item.setTitle(replaceTokens(view.findViewById(R.id.bannerTitle), tokens));
                item.setName(replaceTokens(view.findViewById(R.id.bannerSubTitle), tokens));
                // The trail is released once its text has been copied into the tokens.
                trail.release();
            } else {
                ViewUtils.setText(view.findViewById(R.id.bannerTitle), item.getTitle());
                ViewUtils.setText(view.findViewById(R.id.bannerSubTitle), item.getName());
            }
            // Shows card banner
            cardData = new CardData(getActivity(), item.getGuideId(), item.getCardId(), guide.getAccessRules());
            final TextView title = view.findViewById(R.id.descripTitle);
            if (title != null) {
                title.setText(cardData.getTitle());
                title.setSelected(true); // use this line to set ellipsize to marquee
            }
            // shows gps info
            if (cardData.hasGeo()) {
                cardLocation = cardData.getLocation();
                distanceLabel = view.findViewById(R.id.distanceLabel);
                geoLabel = view.findViewById(R.id.geoLabel);
                ViewUtils.setText(geoLabel, cardData.getGeoText());
                // show card map
                if (item.getLocationMode() > 0 && cardLocation != null) {
                    // Set only alongside the map listener, which is its only reader.
                    distanceFormat = JGTextManager.getInstance().getStringOr(R.string.view_05_card_gps_distance, "%s");
                    mapView = new MapView(getContext());
                    setupMapListener();
                }
            }
            final ImageView imageIcon = view.findViewById(R.id.imgIcon);
            if (imageIcon != null)
                imageIcon.setImageDrawable(cardData.getIcon());
            contentView = view.findViewById(R.id.contentView);
            if (contentView != null) {
                contentView.setParentFragment(this);
                contentView.setContent(cardData, item.isAudioOn());
            }
            // shows button menu with options
            setupButton(view.findViewById(R.id.panoBtnView), cardData.hasPanorama() &&
                    !mapController.hasStackedPanoramas() ? View.VISIBLE : View.GONE,0);
            setupButton(view.findViewById(R.id.videoBtnView),
                    cardData.getVideoCount() > 0 ? View.VISIBLE : View.GONE, 2);
            setupButton(view.findViewById(R.id.routeToBtnView),
                    cardData.hasRoute() ? View.VISIBLE : View.GONE, 1);
        }
        return view;
    }

    /**
     * Does nothing until bindView has stored a host.
     */
    public void launch(String card, int cardType) {
        if (this.host != null)
            super.launch(card, cardType, this.host, this.host.getTitle(), this.host.getName());
    }


    /**
     * Returns the replaced text, or null when the view is absent, in which case the caller stores
     * null as the item's title or name.
     */
    private String replaceTokens(/*@Nullable*/ final TextView textView, List tokens) {
        if (textView != null) {
            final String msg = JGTextManager.replaceTokens(textView.getText().toString(), tokens);
            textView.setText(msg);
            return msg;
        }
        return null;
    }

    /**
     * Shows the area between the last map target and the card when the overlay controls are up,
     * otherwise just the card's point.
     */
    private void startNavigation() {
        if (mapController != null && cardLocation != null) {
            // mapTarget is written from the map listener callbacks, so reads and writes lock
            // on the fragment.
            synchronized (this) {
                // mapTarget is non-null only after a map move while the controls are visible, so
                // an area from that target to the card is shown; otherwise only the card's point
                // is shown.
                if (mapTarget != null)
                    mapController.showArea(mapTarget.latitude,
                            mapTarget.longitude, cardLocation.latitude, cardLocation.longitude,
                            cardData.getTitle());
                else
                    mapController.showPoint(cardLocation.latitude, cardLocation.longitude, cardData.getTitle());
            }
        }
    }

    /**
     * Visibility, tag and listener are always set together, so hidden buttons still carry the tag
     * the dispatcher expects.
     */
    private void setupButton(final View view, int visibility, final int tag) {
        if (view != null) {
            view.setVisibility(visibility);
            view.setTag(tag);
            view.setOnClickListener(clickListener);
        }
    }

    private void navigateToWaypoint() {
        // Uses the URL of the first waypoint, so the card is expected to have at least one.
        handleRequest(new RouteRequest(((Waypoint) cardData.getWaypoints().get(0)).getUrl()));
    }

    /**
     * Called only from bindView, right after mapView is created.
     */
    private void setupMapListener() {
        // Configure map overlay
        mapView.setOpacity(0.5f);
        // Toggles the labels with the map controls and tracks the map target
        mapView.addListener(new MapListener() {
            @Override
            public void onControlsChanged(MapView mapView, boolean animating, boolean visible) {
                // The two labels swap: visible controls show the distance and hide the geo text,
                // and hidden controls do the reverse.
                ViewUtils.setVisibility(geoLabel, visible ? View.GONE : View.VISIBLE);
                ViewUtils.setVisibility(distanceLabel, visible ? View.VISIBLE : View.GONE);
                synchronized (CardFragment.this) {
                    // Clearing the target makes startNavigation fall back to showPoint once the
                    // controls hide.
                    if (!visible)
                        mapTarget = null;
                }
            }

            @Override
            public void onMapMoved(MapView mapView, GeoPoint target, float zoom) {
                // The distance from the card to the new target is cast to float, formatted, and
                // then placed into distanceFormat.
                ViewUtils.setText(distanceLabel, String.format(distanceFormat,
                        JGTextManager.getInstance().formatDistanceFull((float)cardLocation.distanceTo(target))));
                synchronized (CardFragment.this) {
                    mapTarget = target;
                }
            }
        }, 2);
    }

    private void onPanoramaClick() {
        launch(cardData.getId(), 1);
        Analytics.logEvent(58, cardData.getId());
    }

    private void onRouteClick() {
        startNavigation();
    }

    private void onVideoClick() {
        navigateToWaypoint();
    }

    private ImageItem[] getMapItems() {
        if (mapItems == null) {
            // Built once per bind, with items in the same order as the card's images, so gallery
            // indexes match positions in getImages.
            final ArrayList<CardItem> items = cardData.getImages();
            mapItems = new ImageItem[items.size()];
            for (int i = 0; i < mapItems.length; i++)
                mapItems[i] = items.get(i).getMapItem();
        }
        return mapItems;
    }

    public void showItemAt(int index) {
        if (mapController != null && cardData != null) {
            mapController.showGallery(getMapItems(), Guide.openGuideDb(cardData.getGuideId()), index);
            // mapItems has just been filled by getMapItems, so index must be within the card's
            // image count.
            Analytics.logEvent(69, String.valueOf(mapItems[index].getId()));
        }
    }

    public void showItem(CardItem item) {
        if (mapController != null) {
            final ImageItem[] items = new ImageItem[1];
            items[0] = item.getMapItem();
            // Shows a one-item gallery at index 0; the guide database is opened only while
            // cardData is available.
            mapController.showGallery(items, cardData != null ? Guide.openGuideDb(cardData.getGuideId()) : null, 0);
            Analytics.logEvent(77, String.valueOf(item.getId()));
        }
    }
}
