/*
 * Runs the app's screen navigation as a stack of NavItem entries that mirrors the fragment back
 * stack in the main container. Requests, trails, cards and custom fragments become entries that
 * are pushed, shown by adding or replacing fragments, and popped by goBack. Trail-backed entries
 * hold reference-counted guides in guideMaps: each push acquires one, each pop releases one,
 * saving state releases all of them, and the next resume acquires them again. A busy flag is set
 * when a transaction commits and blocks new navigation until fragments report back through setBusy
 * as many times as that transaction needs. Audio and location mode are shared statics that each
 * entry snapshots and that goBack restores from the entry it uncovers.
 */
package com.meldetec.rutando.tecnogetafe;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;

import com.meldetec.rutando.tecnogetafe.stylable.SKHelpActivity;

import action.GuideHolder;
import action.LocationData;
import action.RouteRequest;

import app.card.CardFragment;
import app.card.CardTwoFragment;

import settings.SettingsStore;

import alerts.AlertManager;

import content.GuideDataSource;

import fragments.BaseFragment;

import com.meldetec.rutando.tecnogetafe.JGGallery.ImageItem;

import app.guide2.Guide;
import app.guide2.Trail;

import app.guide.BaseGuideFragment;

import app.panorama.PanoFragment;

import pending.PendingFragment;

import project.ProjectFragment;

import services.Analytics;
import services.Device;
import services.ImageCache;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.tecnogetafe.JGUtilManager.JGMessageManager;

import util.Params;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Most navigation entry points are the overridden MapController methods; each one refuses to act
 * while isBusy() is true.
 */
public class JGMainActivity extends Activity implements MapController {
    /**
     * These two statics are the live settings: each new NavItem copies them when it is built,
     * goBack restores them from the entry it uncovers, and onCreate seeds them from preferences or
     * from the restored current entry.
     */
    private static boolean sharedAudioEnabled;
    private static int sharedLocationMode;

    /**
     * One navigation entry. The type codes used here are 1 project, 2 program view, 5 guide, 6
     * card, 7 panorama, 8 custom fragment named by fragmentName, and 9 the second card kind.
     * Entries are Parcelable so the whole stack can go into the saved instance state.
     */
    public static class NavItem implements Parcelable {
        private int type;            // item type
        private String name;          // item name
        private int guideId;          // item id
        private String title;         // item title
        private int programId;        // program id
        private int packageId;        // package id
        private String cardId;        // type 6 we have card
        private String fragmentName;  // type 8 we have a custom fragment
        private Bundle state;         // fragment state
        private boolean suffixed;     // fragment need a mixed name
        private String extraA;        // an id that targets fragment can use or ignore
        private String extraB;
        private boolean audioOn;        // memorize audio state
        private int locationMode;     // memorize location mode
        private Params extras;        // memorize extras from request
        private int popCount;         // memorize how many content popups must be cleared to jump
        NavItem(int type, int program, int owner, int guide, String title, String name,
                String card, String fragmentTag, String extraA, String extraB){
            this.type = type;
            this.programId = program;
            this.packageId = owner;
            this.guideId = guide;
            // Title, name, fragment name and card id are normalised to empty strings, but extraA
            // and extraB are kept exactly as passed, so they may be null.
            this.title = title == null ? "" : title;
            this.name = name == null ? "" : name;
            this.fragmentName = fragmentTag == null ? "" : fragmentTag;
            this.cardId = card == null ? "" : card;
            this.state = null;
            this.suffixed = false;
            this.extraA = extraA;
            this.extraB = extraB;
            // The entry snapshots the current shared settings, so popping back to it later
            // restores the values that were active when it was pushed.
            this.audioOn = sharedAudioEnabled;
            this.locationMode = sharedLocationMode;
            this.extras = null;
            this.popCount = 0;
        }
        /**
         * Maps a request kind to an entry. Kinds 0 to 2 give null, since openRequest handles them
         * as URL or phone actions. Kind 3 gives a program view or a project entry, depending on a
         * setting. Kind 5 gives a guide or falls through to the card case. Kind 8 gives a guide
         * with a "poi" extra, and any other kind gives the project root. Example: kind 5 for a
         * trail with openType 1 and card type 2 falls into case 6, and createCard turns it into a
         * type 9 entry.
         */
        static NavItem fromRequest(RouteRequest request) {
            NavItem created = null;
            if(request != null) {
                int kind = request.getKind();
                Params extras = request.getParams();
                switch(kind) {
                    case 0:
                    case 1:
                    case 2:
                        break;
                    case 3:
                        if (SettingsStore.getInstance().getBoolean("hasProgramView", false))
                            created = NavItem.createProgramView(extras.getInt("program"), null);
                        else
                            created = NavItem.createProject().setProgramId(extras.getInt("program"));
                        break;
                    case 5:
                        // This writes openType, type and card into the same extras, so the
                        // fall-through into case 6 reads the trail's own card type and path. When
                        // the trail is not found, openType defaults to 0 and a guide is opened.
                        NavItem.fillTrailInfo(extras);
                        if(extras.getInt("openType", 0) == 0) {
                            created = NavItem.createGuide(extras.getInt("program"),
                                    extras.getInt("package"), "", extras.getInt("guide"), "");
                            break;
                        }
                        // other open types show the card
                    case 6:
                        // Card types -1 and 255 leave created null. The caller then pushes
                        // nothing.
                        int cardType = extras.getInt("type", 0);
                        if (cardType != -1 && cardType != 255) {
                            created = NavItem.createCard(extras.getInt("program"),
                                    extras.getInt("package"), "", extras.getInt("guide"), "",
                                    extras.getString("card", ""), cardType, "", "");
                        }
                        break;
                    case 8:
                        // putExtra drops an empty value, so the "poi" extra is only stored when
                        // the request carries a non-empty one.
                        created = NavItem.createGuide(extras.getInt("program"), extras.getInt("package"), "", extras.getInt("guide"), "").putExtra("poi", extras.getString("poi", ""));
                        break;
                    default:
                        // Any kind not listed above, for example 4 or 7, falls back to the project
                        // root.
                        created = NavItem.createProject();
                }
            } else {
                created = NavItem.createProject();
            }
            return created;
        }
        static NavItem createProject(){
            return new NavItem(1, 0, 0, 0, null, null, null,null, null, null);
        }
        static NavItem createProgramView(int programId, String title){
            return new NavItem(2, programId, 0, 0, title, null,null,null, null,null);
        }
        static NavItem createGuide(int program, int owner,
                String name, int guide, String title) {
            return new NavItem(5, program, owner, guide, title, name,null, null, null,null);
        }
        /**
         * The card type picks the entry type: 1 gives a panorama (type 7), 2 gives type 9, and
         * every other value gives a plain card (type 6). Example: cardType 0 gives type 6, tagged
         * "CardFragment".
         */
        static NavItem createCard(int program, int owner,
                String name, int guide, String title, String card, int cardType, String extraA, String extraB) {
            NavItem item;
            switch(cardType) {
                default:
                    item = new NavItem(6, program, owner, guide, title, name, card, null, extraA, extraB);
                    break;
                case 1:
                    item = createPanorama(program, owner, name, guide, title, card, extraA, extraB);
                    break;
                case 2:
                    item = new NavItem(9, program, owner, guide, title, name, card, null, extraA, extraB);
                    break;

            }

            return item;
        }
        static NavItem createPanorama(int program, int owner,
                String name, int guide, String title, String card, String extraA, String extraB) {
            return new NavItem(7, program, owner, guide, title, name, card, null, extraA, extraB);
        }
        /**
         * A type 8 entry whose fragment tag is the given name. The caller supplies the fragment
         * itself, because createFragment in the activity has no case for type 8.
         */
        static NavItem createFragment(String customFragmentName) {
            return new NavItem(8, 0, 0, 0, null, null, null, customFragmentName, null, null);
        }
        /**
         * Same as above, but it also records program, package and guide. The deferred-request wait
         * screen uses this so the ids survive while the download runs.
         */
        static NavItem createFragment(int program, int owner, int guide, String customFragmentName){
            return new NavItem(8, program, owner, guide, null, null, null, customFragmentName, null, null);
        }
        /**
         * Trail values are stored as strings in the request's params, and the trail is released
         * once they are copied.
         */
        static void fillTrailInfo(Params request){
            Trail loaded = AlertManager.getInstance().getTrails().getTrail(request.getInt("guide"));
            if(loaded != null) {
                request.putValue("openType", String.valueOf(loaded.getOpenType()));
                request.putValue("type", String.valueOf(loaded.getCardType()));
                request.putValue("card", loaded.getCardPath());
                loaded.release();
            }
        }
        static boolean isSuffixed(NavItem item) {
            return item.suffixed;
        }
        static String getName(NavItem item) {
            return item.name;
        }
        static int getPopCount(NavItem item) {
            return item.popCount;
        }
        static void setAudioOn(NavItem item, boolean audioOn) {
             item.audioOn = audioOn;
        }
        static void setPopCount(NavItem item, int count) {
            item.popCount = count;
        }
        static void setLocationMode(NavItem item, int mode) {
            item.locationMode = mode;
        }
        /**
         * Types 5, 6, 7 and 9 hold a reference in guideMaps; every push of one acquires a guide
         * and every pop must release it, so this set must stay in step with pushItem, goBack and
         * releaseStackMaps.
         */
        boolean needsTrail(){
            return type == 5 || type == 9 || type == 6 || type == 7;
        }
        Bundle getState() {
            // Created lazily so that saveCurrentState always has a bundle to write into. peekState
            // returns the field without creating it, so a null there means nothing was ever saved.
            if(state == null){
                state = new Bundle();
            }
            return state;
        }

        boolean isCardType() {
            // True for types 6, 7 and 9 (any type of 6 or more except 8). previousEntries uses it
            // to choose between removing the fragments below and hiding them.
            return (type >= 6) && (type != 8);
        }

        boolean isCustomFragment() {
            return type == 8;
        }

        /**
         * When the last key is removed, the params object is dropped to null, so writeToParcel
         * writes a zero length and getExtra returns null.
         */
        NavItem removeExtra(String key) {
            if(extras != null) {
                extras.remove(key);
                if(extras.size() == 0)
                    extras = null;
            }
            return this;
        }

        void setSuffixed(boolean suffixed) {
            this.suffixed = suffixed;
        }

        public void setExtraB(String extraB) {
            this.extraB = extraB;
        }

        public void setExtraA(String extraA) {
            this.extraA = extraA;
        }

        /**
         * An empty or null value removes the key instead of storing it. Returning this allows
         * chaining, as fromRequest does for the "poi" extra.
         */
        NavItem putExtra(String key, String value) {
            if(JGTextManager.isEmpty(value)) {
                removeExtra(key);
            } else {
                if (extras == null) {
                    extras = new Params();
                }
                extras.putValue(key,value);
            }
            return this;
        }

        NavItem setProgramId(int programId) {
            this.programId = programId;
            return  this;
        }

        public static final Creator<NavItem> CREATOR = new Creator<NavItem>() {
            @Override
            public NavItem createFromParcel(Parcel in) {
                return new NavItem(in);
            }

            @Override
            public NavItem[] newArray(int size) {
                return new NavItem[size];
            }
        };

        /**
         * Types without a case, such as 2, return null. currentEntry then returns null and no
         * fragment is added for that entry.
         */
        String getFragmentTag() {
            String id = null;
            switch (type) {
                case 1:
                    id = "ProjectFragment";
                    break;
                case 5:
                    id = "GuideFragment";
                    break;
                case 6:
                    id = "CardFragment";
                    break;
                case 9:
                    id = "Card2Fragment";
                    break;
                case 7:
                    id = "PanoFragment";
                    break;
                case 8:
                    id = fragmentName;
                    break;
            }
            return id;
        }

        public Trail getTrail() {
            return AlertManager.getInstance().getTrails().getTrail(guideId);
        }

        public int getGuideId() {
            return guideId;
        }

        public String getFragmentName() {
            return fragmentName;
        }

        public int getLocationMode() {
            return locationMode;
        }

        public int getPackageId() {
            return packageId;
        }

        /**
         * Negative program ids select shared sources: -2 is the default source and -3 the route
         * source, both loaded before they are returned. Any other negative id gives null.
         * Non-negative ids are looked up directly.
         */
        public GuideDataSource getDataSource() {
            GuideDataSource dataSource;
            if(programId < 0) {
                if(programId == -2) {
                    dataSource = AlertManager.getInstance().getTrails().getDefaultSource();
                } else if(programId == -3) {
                    dataSource = AlertManager.getInstance().getTrails().getRouteSource();
                } else
                    dataSource = null;

                if(dataSource != null) {
                    dataSource.ensureLoaded();
                }
            } else {
                dataSource = AlertManager.getInstance().getTrails().getSource(programId);
            }
            return dataSource;
        }
        public int getProgramId() {
            return programId;
        }

        public String getTitle() {
            return title == null ? "" : title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean hasTitle() {
            return !getTitle().isEmpty();
        }

        /**
         * The second banner line (the trail's package).
         */
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getExtra(String key) {
            return extras != null ? extras.getString(key, null) : null;
        }

        public Bundle peekState() {
            return state;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getCardId() {
            return cardId;
        }
        int getType() {
            return type;
        }

        /**
         * Fields are written in nested steps by type, and NavItem(Parcel) must read them back in
         * exactly this order. Type 8 writes only fragmentName. Types above 1 add programId and
         * title, above 2 add packageId and name, above 3 add guideId, and above 5 add card,
         * fragment name and both extras. Example: type 5 writes type, popCount, programId, title,
         * packageId, name, guideId, then the common tail.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(type);
            parcel.writeInt(popCount);

            if(type == 8) {
                parcel.writeValue(fragmentName);
            }
            else if(type > 1) {
                parcel.writeInt(programId);
                parcel.writeValue(title);
                if(type > 2) {
                    parcel.writeInt(packageId);
                    parcel.writeString(name);
                    if (type > 3) {
                        parcel.writeInt(guideId);
                        if (type > 5) {
                            parcel.writeValue(cardId);
                            parcel.writeValue(fragmentName);
                            parcel.writeValue(extraA);
                            parcel.writeValue(extraB);
                        }
                    }
                }
            }
            parcel.writeByte((byte) (suffixed ? 1: 0));
            parcel.writeByte((byte) (audioOn ? 1: 0));
            parcel.writeInt(locationMode);
            if(extras != null && extras.size() > 0) {
                // The length prefix is twice the number of extras. The reader sizes its array from
                // it before readStringArray, so toStringArray must return exactly that many
                // strings.
                parcel.writeInt(extras.size() *2);
                parcel.writeStringArray(extras.toStringArray());
            } else {
                parcel.writeInt(0);
            }
            parcel.writeValue(state);
        }

        public boolean isAudioOn() {
            return this.audioOn;
        }

        public boolean hasExtraIds() {
            return !JGTextManager.isEmpty(extraB) || !JGTextManager.isEmpty(extraA);
        }

        public String getExtraB() {
            return extraB;
        }

        public String getExtraA() {
            return extraA;
        }

        /**
         * Fields that were not written for this type keep Java defaults rather than the empty
         * strings the main constructor sets. A restored type 1 entry therefore has a null title
         * and name, and getTitle guards the title.
         */
        NavItem(Parcel parcel) {
            type = parcel.readInt();
            popCount = parcel.readInt();
            if(type == 8) {
                fragmentName = (String)parcel.readValue(String.class.getClassLoader());
            }  else if(type > 1) {
                programId = parcel.readInt();
                title = (String)parcel.readValue(String.class.getClassLoader());
                if(type > 2) {
                    packageId = parcel.readInt();
                    name = parcel.readString();
                    if (type > 3) {
                        guideId = parcel.readInt();
                        if (type > 5) {
                            cardId = (String) parcel.readValue(String.class.getClassLoader());
                            fragmentName = (String) parcel.readValue(String.class.getClassLoader());
                            extraA = (String) parcel.readValue(String.class.getClassLoader());
                            extraB =(String) parcel.readValue(String.class.getClassLoader());
                        }
                    }
                }
            }
            suffixed = parcel.readByte() != 0;
            audioOn = parcel.readByte() != 0;
            locationMode = parcel.readInt();
            int length = parcel.readInt();
            extras = null;
            if(length > 0) {
                String [] data = new String[length];
                parcel.readStringArray(data);
                extras = Params.fromArray(data);
            }
            state = (Bundle) parcel.readValue(Bundle.class.getClassLoader());
        }
    }

    /**
     * Holds NavItem objects, oldest first. The last element is always the entry that pushItem or
     * goBack made currentItem.
     */
    private ArrayList navStack;

    /**
     * Incremented for each pushed panorama and decremented when goBack pops one. restoreStack
     * resets it and counts again, and onCreate then overwrites it with the saved value.
     */
    private int panoramaCount;
    /**
     * Maps a guide id to a reference-counted GuideHolder shared by every stacked entry that shows
     * that guide.
     */
    private SparseArray guideMaps;
    private int helpPage;
    private boolean busy;
    /**
     * How many more setBusy notices must arrive before busy clears. It is set to the pop count
     * minus one when busy turns on.
     */
    private int pendingBackSteps;
    private OrientationEventListener orientationListener;
    private boolean orientationRequired;
    /**
     * A deferred request that waits behind the pending fragment until a download finishes or
     * fails.
     */
    private RouteRequest pendingAction;
    private boolean sensorEnabled;
    private boolean rotationPending;
    private NavItem currentItem;

    /**
     * True between onSaveInstanceState, which released every stacked guide, and the onResume that
     * acquires them again.
     */
    private boolean stackSaved;
    /**
     * Set when the download finishes so the pending request is reopened once the wait screen has
     * been popped and busy clears.
     */
    private boolean deferPending;
    /**
     * Builds the notifier's messages for download results and returns null when nothing should be
     * shown. On success with a pending request, it pops the wait screen instead of showing a
     * message. Without one, it reports completion as message type 0 while any guide is held and 1
     * otherwise. On failure, it picks a message id from the error type and whether the trail's
     * data is stale.
     */
    private JGMessageManager.MessageCallback downloadListener = new JGMessageManager.MessageCallback() {
        @Override
        public Bundle buildMessage(Bundle request, int result) {
            Bundle built = null;
            if(request == null)
                return null;
            Trail trail = AlertManager.getInstance().getTrails().getTrail(request.getInt("guideId"));
            if(trail != null) {
                Bundle message = new Bundle();
                switch(result) {
                    case 0: // download finished
                        if(pendingAction != null) {
                            // deferPending must be set before goBack. The busy-off step in
                            // updateBusyState that follows the pop is where the request is
                            // actually reopened.
                            deferPending = true;

                            goBack();
                        } else {
                            message.putInt("messageType", guideMaps.size() > 0 ? 0 : 1);
                            message.putString("messageId", "download_finished");
                            message.putStringArray("messageArgs", new String[]{"$[guide]", trail.toString()});
                            built = message;
                        }
                        break;
                    case 1: // download failed
                        message.putInt("messageType", 0);
                        String messageId;
                        switch(request.getInt("errorType")) {
                            case AlertManager.ERROR_NETWORK:
                                messageId = "alert_down_error_network";
                                break;
                            case AlertManager.ERROR_GUIDE:
                                messageId = trail.isDataStale() ? "alert_down_error_guide_upd" : "alert_down_error_guide";
                                break;
                            default:
                                messageId = trail.isDataStale() ? "alert_down_error_upd" : "alert_down_error";
                                break;
                        }
                        message.putString("messageId", messageId);
                        message.putStringArray("messageArgs", new String[]{"$[guide]", trail.toString()});

                        if(pendingAction != null) {
                            // pendingAction is cleared before popping, so the busy-off step after
                            // the pop has nothing to reopen.
                            pendingAction = null;
                            goBack();
                        }
                        built = message;
                        break;
                }
                trail.release();
            }
            return built;
        }

        @Override
        public void onMessageAction(boolean confirmed, Bundle request) {
            if(confirmed && request != null) {
                int guideId = request.getInt("guideId");
                if(guideMaps.size() == 0) {
                    Trail trail = AlertManager.getInstance().getTrails().getTrail(guideId);
                    if (trail != null) {
                        // Opened with owner 0, the trail's default program and an empty title.
                        openTrail(trail, 0, trail.getDefaultProgram(), "");
                        trail.release();
                    }
                }
            }
        }
    };

    /**
     * Every push of a trail-backed item calls acquireGuide, which acquires its guide; the matching
     * release happens in goBack when the item is popped. Panorama pushes are counted so hasStackedPanoramas
     * can tell when more than one is open.
     */
    private void pushItem(NavItem item){
        if(item.getType() == 7){
            panoramaCount++;
        }
        currentItem = item;
        navStack.add(item);
        if (currentItem.needsTrail()) {
            acquireGuide(currentItem.getGuideId());
        }
    }
    @Override
    public boolean openSystemSettings(int item) {
        boolean res = false;
        switch (item){
            case 1:
                try {
                    Intent intentInit = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intentInit);
                    res = true;
                } catch (Exception e) {
                    Log.e("Main Activity", "start Action "+e.getMessage());
                }
                break;
        }
        return res;
    }


    /**
     * Builds a new fragment for the built-in types. Types 2 and 8 return null, because custom
     * fragments are supplied by their callers.
     */
    private BaseFragment createFragment(int type) {
        switch(type) {
            case 1:
                return ProjectFragment.create();
            case 9:
                return CardTwoFragment.newInstance2();
            case 5:
                return BaseGuideFragment.createGuideFragment();
            case 6:
                return CardFragment.newInstance();
            case 7:
                return PanoFragment.newInstance();
            default:
                return null;
        }
    }

    @Override
    public boolean pushFragment(final BaseFragment fragment, final String fragmentTag, int enterAnimation, int popExitAnimation) {

        if(isBusy() || fragment == null)
            return false;
        saveCurrentState();
        pushItem(NavItem.createFragment(fragmentTag));
        return addFragment(new Pair(fragmentTag, fragment), enterAnimation, 0, 0, popExitAnimation, null, false);
    }

    @Override
    public void showPoint(double latitude, double longitude, String name) {
        // Locale.ENGLISH keeps a dot as the decimal separator in the coordinates. Example: 40.3
        // and -3.7 become "40.300000,-3.700000" on any device locale.
        String address = String.format(Locale.ENGLISH, "%f,%f", latitude, longitude);
        if(name != null) {
            // The name is URI-encoded before it goes into the query. This format only inserts
            // strings, so the default locale does not affect it.
            address = String.format("http://maps.google.com/maps?saddr=My+Location&daddr=%s(%s)", address, Uri.encode(name));
        } else {
            address = String.format("http://maps.google.com/maps?saddr=My+Location&daddr=%s", address);
        }
        openUrl(address);
    }

    @Override
    public void showArea(double startLatitude, double startLongitude, double endLatitude, double endLongitude, String name) {
        // Both corners are formatted with Locale.ENGLISH for the same reason as in showPoint, and
        // are passed as start and destination.
        String address = String.format(Locale.ENGLISH, "%f,%f", startLatitude, startLongitude);
        String address2 = String.format(Locale.ENGLISH, "%f,%f", endLatitude, endLongitude);

        if(name != null) {
            address = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s(%s)", address, address2, Uri.encode(name));
        } else {
            address = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", address, address2);
        }
        openUrl(address);
    }

    @Override
    public BaseFragment findFragment(String tag){
        FragmentManager manager = getFragmentManager();
        return (BaseFragment)manager.findFragmentByTag(tag);
    }

    @Override
    public void openCard(String card, int cardType, int guideId, int owner, int program, String title, String extraA, String extraB) {
        if(isBusy())
            return;
        saveCurrentState();
        if(cardType != -1 && cardType != 255) {
            pushItem(NavItem.createCard(program, owner, nameOrCurrent(""), guideId,
                    titleOrCurrent(title), card, cardType, extraA, extraB));
            showCurrent();
        }
    }

    /**
     * Called from the orientation listener. It only acts while the project screen is on top.
     */
    private void backIfAtRoot() {
        if(currentItem.getType() == 1)
            onBackPressed();
    }

    private String nameOrCurrent(String value) {
        if(currentItem == null) {
            return value == null ? "" : value;
        }
        return value == null ? NavItem.getName(currentItem) : value;
    }

    /**
     * Entries marked suffixed are stored under their tag plus "_2". This lookup must apply the
     * same rule that currentEntry used when it added the fragment.
     */
    private BaseFragment fragmentFor(NavItem item) {
        return item != null? (BaseFragment)getFragmentManager().findFragmentByTag(NavItem.isSuffixed(item) ? item.getFragmentTag() + "_2" : item.getFragmentTag()) : null;
    }

    /**
     * Also switches the orientation sensor, which stays on only for the project screen when
     * orientation handling is needed. If a fragment under the plain tag is already added, for
     * example a card shown over another card, the "_2" tag is used and the entry is marked
     * suffixed. Example: a second card is tagged "CardFragment_2". A fragment found under the
     * chosen tag is reused, and otherwise a new one is built.
     */
    private Pair currentEntry() {
        setSensorEnabled(orientationRequired && currentItem.getType() == 1);

        String tag = currentItem.getFragmentTag();
        if(tag == null)
            return null;
        BaseFragment fragment = (BaseFragment)getFragmentManager().findFragmentByTag(tag);
        if(fragment != null && fragment.isAdded()) {
            tag = tag + "_2";
            fragment = (BaseFragment)getFragmentManager().findFragmentByTag(tag);
            currentItem.setSuffixed(true);
        }
        if(fragment == null)
            fragment = createFragment(currentItem.getType());
        return new Pair(tag, fragment);
    }

    /**
     * Collects the fragments under the current entry. It walks back over consecutive
     * custom-fragment entries and then adds the first non-custom entry. Example: for a stack of
     * project, guide, custom, custom and new card, it returns the two custom fragments plus the
     * guide fragment, with a card flag of false. It returns null when the stack has a single
     * entry.
     */
    private Pair previousEntries() {
        boolean isCard;
        NavItem prevItem = previousItem(0);
        if(prevItem != null) {
            ArrayList result = new ArrayList();
            int backSteps = 0;
            while(prevItem != null && prevItem.isCustomFragment()) {
                result.add(fragmentFor(prevItem));
                prevItem = previousItem(++backSteps);
            }
            if(prevItem != null)
                result.add(fragmentFor(prevItem));
            isCard = prevItem != null && prevItem.isCardType();
            return new Pair(result, isCard);
        }
        return null;

    }

    /**
     * skip 0 gives the second-to-last entry. Example: with three entries and skip 1, index 0 is
     * returned, and with skip 2 the result is null.
     */
    private NavItem previousItem(int skip) {
        return navStack.size() > skip + 1 ? (NavItem)navStack.get(navStack.size() - skip - 2) : null;

    }

    private String titleOrCurrent(String title) {
        if(currentItem == null) {
            return title;
        }
        return title == null ? currentItem.title : title;
    }

    private boolean isBusy() {
        return busy;
    }

    /**
     * A replace is one back-stack transaction, so the pop count is 1 and busy lasts for a single
     * setBusy notice.
     */
    private boolean replaceFragment(Pair entry, int enter, int exit, int popEnter, int popExit) {
        if(entry != null) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction t = manager.beginTransaction().
                    setCustomAnimations(enter, exit, popEnter, popExit)
                    .replace(R.id.main_container, (Fragment)entry.second, (String)entry.first);
            t.addToBackStack(null).commit();
            if(currentItem != null) {
                NavItem.setPopCount(currentItem, 1);
                updateBusyState(true, NavItem.getPopCount(currentItem));
            }
            return true;
        }
        return false;
    }

    /**
     * Over a card, the new fragment slides up and the fragments below are removed. Over anything
     * else, they are only hidden, and the pop enter animation is instant. The call returns false,
     * showing nothing, when there is no previous entry.
     */
    private boolean showCurrent(){
        Pair previous = previousEntries();
        if(previous != null) {
            if (((Boolean)previous.second).booleanValue()) {
                return addFragment(currentEntry(), R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_up, R.animator.fragment_slide_in_down, R.animator.fragment_slide_out_down, (List) previous.first, false);
            } else
                return addFragment(currentEntry(), R.animator.fragment_slide_in_up, R.animator.fragment_slide_none, R.animator.fragment_instant_slide_none, R.animator.fragment_slide_out_down, (List) previous.first, true);

        }
        return false;
    }

    /**
     * The pop count is 1 plus the number of hidden or removed fragments, and it is stored on the
     * current entry for goBack. Example: with two fragments in the list, popCount is 3, so busy
     * turns on with pendingBackSteps 2 and clears on the third setBusy notice. Despite its name,
     * onlyRemove set to true hides the fragments and false removes them.
     */
    private boolean addFragment(Pair entry, int enter, int exit, int popEnter, int popExit, List hidden, boolean onlyRemove) {
        if(entry != null) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction t = manager.beginTransaction()
                    .setCustomAnimations(enter, exit, popEnter, popExit)
                    .add(R.id.main_container, (Fragment)entry.second, (String)entry.first);
            int popCount = 1;
            if(hidden != null && hidden.size() > 0) {
                for (Fragment f : (List<Fragment>) hidden) {
                    if (onlyRemove) {
                        t.hide(f);
                    } else {
                        t.remove(f);
                    }
                    popCount++;
                }
            }
            t.addToBackStack(null).commit();
            if(currentItem != null) {
                NavItem.setPopCount(currentItem, popCount);
                updateBusyState(true, NavItem.getPopCount(currentItem));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean openRequest(RouteRequest action, LocationData location) {

        if(isBusy())
            return false;
        if(action == null)
            return false;
        if(action.applyLocation(location, true)) {
            switch(action.getKind()) {
                case 0:
                case 1:
                    openUrl(action.getUrl());
                    break;
                case 2:
                    dialNumber(action.getPhone());
                    break;
                default:
                    NavItem item = NavItem.fromRequest(action);
                    if(item != null) {
                        saveCurrentState();
                        pushItem(item);
                        int type = item.getType();
                        if(type == 6 || type == 7 || type == 9) {
                            return showCurrent();
                        } else {
                            return replaceFragment(currentEntry(), R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right, R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
                        }
                    }
            }
            return true;
        }
        else if(action.isDeferred()) {
            Params extras = action.getParams();
            // Cleared here so that only a later successful download, through the message callback,
            // can trigger the retry.
            deferPending = false;
            saveCurrentState();
            Fragment waitFragment = PendingFragment.create();
            pushItem(NavItem.createFragment(extras.getInt("program"), extras.getInt("package"), extras.getInt("guide"), "GuidePendingFragment"));
            pendingAction = action;
            return addFragment(new Pair("GuidePendingFragment", waitFragment), R.animator.fragment_slide_in_up, 0, 0, R.animator.fragment_slide_out_down, null, false);
        }
        return false;
    }

    /**
     * When a custom fragment is popped, its result is passed to the fragment of the entry now on
     * top, keyed by the popped tag. The wait screen and fragments that are no longer found pass
     * nothing.
     */
    private void passResult(NavItem origin, NavItem target) {
        if(origin.isCustomFragment()) {
            BaseFragment originFragment = fragmentFor(origin);
            if(originFragment == null || origin.getFragmentName().equals("GuidePendingFragment"))
                return;
            BaseFragment targetFragment = fragmentFor(target);
            if(targetFragment != null) {
                targetFragment.deliverResult(originFragment.getResult(), origin.getFragmentTag());

            }
        }
    }

    /**
     * Drops one reference per trail-backed entry, matching the one each push acquired.
     * restoreStack pushes the entries again to get them back.
     */
    private void releaseStackMaps() {
        for (Object aNavStack : navStack) {
            NavItem item = (NavItem) aNavStack;
            if (item.needsTrail())
                releaseGuideMap(item.getGuideId());
        }
    }

    /**
     * Drops one reference. When the holder is no longer referenced, the guide is released and the
     * map entry removed. An id with no holder is only logged.
     */
    private void releaseGuideMap(int guideId) {
        GuideHolder holder = (GuideHolder)guideMaps.get(guideId);
        if(holder != null) {
            holder.release();
            if (!holder.isReferenced()) {
                holder.getGuide().release();
                guideMaps.remove(guideId);
            }
        } else {
            Log.e("JGMainActivity", String.format(Locale.ENGLISH, "try to release a unretained guideMap %d", guideId));
        }
    }

    /**
     * pushItem re-acquires every trail-backed guide, counts panoramas again and leaves currentItem
     * at the last entry. Passing navStack itself works, because values still refers to the old
     * list after the field is replaced.
     */
    private void restoreStack(ArrayList values){
        this.navStack = new ArrayList();
        panoramaCount = 0;
        if(values != null) {
            for (Object value : values)
                pushItem((NavItem) value);
        }
    }

    /**
     * A null currentItem makes fragmentFor return null, so nothing is saved. The bundle written
     * here travels with the entry when it is parcelled.
     */
    private void saveCurrentState(){
        BaseFragment fragment = fragmentFor(currentItem);
        if(fragment != null && fragment.canSaveState())
            fragment.onSaveInstanceState(currentItem.getState());

    }

    /**
     * The flag is updated even when there is no listener, and onResume checks it before enabling
     * the listener again.
     */
    private void setSensorEnabled(boolean enabled) {
        if(enabled != sensorEnabled) {
            sensorEnabled = enabled;
            if(orientationListener != null) {
                if (enabled) {
                    orientationListener.enable();
                } else {
                    orientationListener.disable();
                }
            }
        }
    }
    /**
     * Turning busy off first consumes pending steps: each notice subtracts backCount and returns
     * without clearing. Turning it on stores backCount minus one as the steps still to wait for.
     * When busy finally clears and a pending request exists while the wait screen is no longer on
     * top, the request is reopened if deferPending is set and is then dropped. The notifier is
     * suspended for as long as busy holds.
     */
    private void updateBusyState(boolean newState, int backCount) {
        if(!newState && pendingBackSteps > 0) {
            pendingBackSteps -= backCount;
            return;
        }

        if (busy != newState) {
            busy = newState;
            if(AlertManager.getInstance() != null) {
                AlertManager.getInstance().getNotifier().setSuspended(busy);
            }
            if (busy && currentItem != null){
                pendingBackSteps = backCount - 1;
            } else if(!busy && pendingAction != null && !"GuidePendingFragment".equals(currentItem.getFragmentName())){
                if(deferPending) {
                    // openRequest refuses while busy, so it can only run here, after busy has been
                    // set to false above.
                    openRequest(pendingAction, null);
                    deferPending = false;
                }
                pendingAction = null;
            }
        }
    }

    @Override
    public void setBusy(boolean busy) {
        updateBusyState(false, 1);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. A failed
     * launch is only logged.
     */
    public void dialNumber(String number) {

        try {
            Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch(Exception ex) {
            Log.e("tecnogetafe", "Can't open dial for " + number);
        }

    }

    @Override
    public void openTrail(Trail trail, int owner, int program, String title) {
        if(isBusy())
            return;
        switch(trail.getOpenType()) {
            case 1:
                openCard(trail.getCardPath(), trail.getCardType(), (Integer) trail.getId(), owner, program, title, null, null);
                break;
            case 0:
                saveCurrentState();
                pushItem(NavItem.createGuide(program, owner, nameOrCurrent(""), (Integer) trail.getId(), titleOrCurrent(title)));
                replaceFragment(currentEntry(), R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right, R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
                break;
        }
    }

    /**
     * Returns false when no activity can handle the URL or the launch throws.
     */
    public boolean openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public void setLocationMode(int mode, boolean saveChanges) {
        if(sharedLocationMode != mode) {
            sharedLocationMode = mode;
            if(saveChanges) {
                for (Object aNavStack : navStack) {
                    NavItem.setLocationMode((NavItem) aNavStack, mode);
                }
                AppConfig.getPreferences().edit().putInt("locationMode", sharedLocationMode).apply();
            } else {
                if(currentItem != null) {
                    NavItem.setLocationMode(currentItem, mode);
                }
            }
        }
    }

    @Override
    public void setAudioEnabled(boolean enabled, boolean saveChanges) {
        if(sharedAudioEnabled != enabled) {
            sharedAudioEnabled = enabled;
            if(saveChanges) {
                for (Object aNavStack : navStack) {
                    NavItem.setAudioOn((NavItem) aNavStack, enabled);
                }
                AppConfig.getPreferences().edit().putBoolean("audioEnabled", sharedAudioEnabled).apply();
            } else {
                if(currentItem != null) {
                    NavItem.setAudioOn(currentItem, enabled);
                }
            }
        }
    }

    @Override
    public boolean hasStackedPanoramas() {
        return panoramaCount > 1;
    }

    @Override
    public void releaseGuide(Guide guide) {
        releaseGuideMap(guide.getGuideId());
    }

    @Override
    public NavItem findNavItem(String fragmentTag) {
        for(int i = navStack.size() -1; i >= 0; i--) {
            if(fragmentTag.equals(((NavItem)navStack.get(i)).getFragmentTag())) {
                return (NavItem)navStack.get(i);
            }
        }
        return null;
    }

    @Override
    public void showGallery(ImageItem[] items, JGDatabase source, int defaultIndex) {
        if(items == null || items.length == 0)
            return;
        if (orientationListener != null)
            orientationListener.disable();

        Intent intent = new Intent(this, JGGalleryActivity.class);
        Parcelable[] parcelable = new Parcelable[items.length];
        System.arraycopy(items, 0, parcelable, 0, items.length);
        intent.putExtra("com.meldetec.rutando.JGGalleryActivity.images", parcelable);
        intent.putExtra("com.meldetec.rutando.JGGalleryActivity.source", new JGDatabase.JGDatabaseParcelable(source));
        intent.putExtra("com.meldetec.rutando.JGGalleryActivity.default", defaultIndex);
        startActivity(intent);

    }

    @Override
    public void goBack() {
        if(isBusy())
            return;

        if (currentItem.getType() == 7) {
            panoramaCount--;
        }
        if(navStack.size() > 0)
            navStack.remove(navStack.size() - 1);
        if(navStack.size() > 0){
            NavItem current = currentItem;
            updateBusyState(true, NavItem.getPopCount(current));
            if(current.needsTrail()){
                releaseGuideMap(current.getGuideId());
            }
            currentItem = (NavItem)navStack.get(navStack.size()-1);
            sharedAudioEnabled = currentItem.isAudioOn();
            sharedLocationMode = currentItem.getLocationMode();
            passResult(current, currentItem);

        }
        // The sensor stays on only when the project screen is the sole entry.
        setSensorEnabled(currentItem.getType() == 1 && navStack.size() == 1);
        Analytics.logScreen(6);
        super.onBackPressed();
    }

    @Override
    public void setHelpPage(int page) {
        this.helpPage = page;
    }

    @Override
    public Guide acquireGuide(int guideId) {
        GuideHolder holder = (GuideHolder)guideMaps.get(guideId);
        if(holder == null) {
            holder = new GuideHolder(new Guide(guideId));
            guideMaps.put(guideId, holder);
        } else {
            holder.acquire();
        }
        return holder.getGuide();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait is requested again after every configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stackSaved = false;
        rotationPending = false;
        if(guideMaps == null) {
            /** create the shared state for guide fragments **/
            guideMaps = new SparseArray();
        }
        setContentView(R.layout.activity_skmain);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if(AlertManager.isCreated()) {
            AlertManager.getInstance().setReady(true);
        }
        if(savedInstanceState != null) {
            orientationRequired = savedInstanceState.getBoolean("orientationRequired", true);
            restoreStack(savedInstanceState.getParcelableArrayList("navigationStack"));
            helpPage = savedInstanceState.getInt("help", 1);
            panoramaCount = savedInstanceState.getInt("openPano", 0);
            // currentItem was set by restoreStack to the last restored entry.
            sharedAudioEnabled = currentItem.isAudioOn();
            sharedLocationMode = currentItem.getLocationMode();
            pendingAction = savedInstanceState.getParcelable("pendingAction");
        } else {

            sharedAudioEnabled = AppConfig.getPreferences().getBoolean("audioEnabled", true);
            sharedLocationMode = AppConfig.getPreferences().getInt("locationMode", 0);
            panoramaCount = 0;
            helpPage = 1;
            Intent intent = getIntent();
            RouteRequest request = null;
            // The request comes either from a parcelled "bundle" extra or from the intent's data
            // URI.
            Bundle data = intent.getParcelableExtra("bundle");
            if(data != null) {
                data.setClassLoader(RouteRequest.class.getClassLoader());
                request = data.getParcelable("com.meldetec.rutando.JGMainActivity.showItem");

            } else if(RouteRequest.hasRequest(intent)) {
                request = RouteRequest.fromUri(intent.getData(), getResources().getString(R.string.pathToken));
            }
            // A request that cannot be opened directly leaves the project root as the first
            // screen. A deferred one is then opened over it by the delayed call below.
            boolean openDirectly = request != null && request.canOpenDirectly(null);
            NavItem initialItem;
            if(openDirectly){
                initialItem = NavItem.fromRequest(request);
            } else {
                initialItem = NavItem.createProject();
            }

            // Orientation handling is only needed when the app starts on the project root.
            orientationRequired = !openDirectly;
            if (initialItem != null) {
                navStack = new ArrayList();
                pushItem(initialItem);

                Pair entry = currentEntry();
                if(entry != null) {
                    // The first fragment is added without addToBackStack, so the fragment manager
                    // never pops it.
                    getFragmentManager().beginTransaction().add(R.id.main_container, (Fragment)entry.second, (String)entry.first).commit();
                }
                if(request != null && request.isDeferred()) {
                    final RouteRequest pending = request;
                    // This runs after onCreate returns, when the final updateBusyState call has
                    // already cleared busy, so openRequest is not refused.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openRequest(pending, null);
                        }
                    }, 100);
                }
            }
        }

        // The listener is only created when orientation handling is needed, and it is dropped when
        // the device cannot detect orientation.
        if(!orientationRequired || !(orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            private int lastRotation = -1;
            private boolean tablet = Device.getInstance().isTablet(getApplicationContext());

            @Override
            public void onOrientationChanged(int orientation) {
                if(orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                int currentRotation = lastRotation;

                int newRotation = -1;
                if(currentRotation == -1){
                    // The first reading snaps to the nearest quadrant: 100 gives (145 / 90) % 4 =
                    // 1, and 350 gives (395 / 90) % 4 = 0. Later readings must fall within 20
                    // degrees of a quadrant centre, and readings in the gaps are ignored.
                    newRotation = (orientation + 45) / 90 % 4;
                } else if(orientation < 20 || orientation > 340) {
                    newRotation = 0;
                } else if(orientation > 70 && orientation < 110) {
                    newRotation = 1;
                } else if(orientation > 160 && orientation < 200) {
                    newRotation = 2;
                } else if(orientation > 250 && orientation < 290) {
                    newRotation = 3;
                } else {
                    return;
                }

                if(newRotation != currentRotation){
                    lastRotation = newRotation;
                    // On tablets rotations 1 and 3, and on phones 0 and 2, trigger backIfAtRoot
                    // once another rotation has been seen and the sensor is on. Any other rotation
                    // arms rotationPending.
                    if(tablet && (newRotation == 1 || newRotation == 3) || !tablet && (newRotation == 2 || newRotation == 0)) {
                        if(rotationPending && sensorEnabled) {
                            backIfAtRoot();
                        }
                    } else {
                        rotationPending = true;
                    }
                }

            }

        }).canDetectOrientation()) {
            orientationListener = null;
        }

        // Matches the rule in currentEntry: the sensor starts on only for the project screen when
        // orientation handling is needed.
        sensorEnabled = orientationRequired && currentItem != null
                        && currentItem.getType() == 1;

        if(AlertManager.getInstance() != null) {
            AlertManager.getInstance().getNotifier().setActivity(this);
            AlertManager.getInstance().getNotifier().setCallback(downloadListener);
            // savedInstanceState is null on a fresh start and is passed on as it is.
            AlertManager.getInstance().restoreState(savedInstanceState);
        }
        pendingBackSteps = 0;
        // busy is forced to true and then cleared through updateBusyState, so the notifier is
        // unsuspended and any restored pending request is handled as at the end of a transition.
        busy = true;

        updateBusyState(false, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The registered reset task runs when the menu is built. Returning false keeps the options
        // menu from being shown.
        Runnable resetTask = AppConfig.onResetTask;
        if(resetTask != null)
            resetTask.run();

        return false;
    }

    @Override
    protected void onDestroy() {
        // The notifier is detached so it does not keep calling back into a destroyed activity.
        if(AlertManager.getInstance() != null) {
            AlertManager.getInstance().getNotifier().setCallback(null);
            AlertManager.getInstance().getNotifier().setActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(Analytics.getSession() != null) {
            Analytics.getSession().pause();
        }

        if(orientationListener != null && orientationRequired) {
            orientationListener.disable();
        }

        if(AlertManager.getInstance() != null) {
            AlertManager.getInstance().getNotifier().setVisible(false);
        }
        if (AlertManager.getInstance() != null) {
            AlertManager.getInstance().getNotifier().setCallback(null);
            AlertManager.getInstance().getNotifier().setActivity(null);
        }
    }

    public void onPressBack(View sender){
        goBack();
    }

    public void onPressHelp(View sender) {
        // The help screen opens at the page last set through setHelpPage, 1 by default.
        if (orientationListener != null) {
            orientationListener.disable();
        }

        Analytics.logScreen(5, String.valueOf(helpPage));
        startActivity(new Intent(this, SKHelpActivity.class).putExtra("com.meldetec.rutando.JGHelpActivity.default", helpPage));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(Analytics.getSession() != null) {
            Analytics.getSession().resume();
        }

        // The listener is only enabled again when the current screen needs the sensor.
        if(orientationListener != null && sensorEnabled) {
            orientationListener.enable();
        }
        if (AlertManager.getInstance() != null) {
            AlertManager.getInstance().getNotifier().setActivity(this);
            AlertManager.getInstance().getNotifier().setCallback(downloadListener);
        }
        if(AlertManager.getInstance() != null) {
            AlertManager.getInstance().getNotifier().setVisible(true);
        }
        if(stackSaved) {
            /** re-acquire the guide maps released when the state was saved **/
            restoreStack(navStack);
            stackSaved = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("navigationStack", navStack);
        outState.putInt("help", helpPage);
        outState.putInt("openPano", panoramaCount);
        outState.putBoolean("orientationRequired", orientationRequired);
        outState.putParcelable("pendingAction", pendingAction);
        AlertManager.getInstance().saveState(outState);
        releaseStackMaps();
        stackSaved = true;


    }

    @Override
    public void onTrimMemory(int level) {
        switch(level) {
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                ImageCache.getInstance().trim();
                break;
            default:
                break;
        }
        super.onTrimMemory(level);
    }
}
