package action;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.meldetec.library.extensions.JGTextManager;

import alerts.AlertManager;
import app.guide2.Trail;
import util.Params;

/**
 * Where a link leads. Kinds: 0 a web page, 1 another outside URI, 2 a phone number, 3 a program, 4
 * the project, 5 a guide, 6 a card, 8 a POI of a guide. App links have the scheme "tecnogetafe";
 * the path segment after the path token names the target (program, guide, card, poi; anything
 * else is the project) and the query holds its parameters, e.g.
 * tecnogetafe://guide/card?program=0&package=1&guide=5&card=12&type=0.
 */
public class RouteRequest implements Parcelable {

    public static final String SCHEME = "tecnogetafe";

    private final String url;
    private int kind;
    private final Params params = new Params();
    private boolean deferred;

    /**
     * The path token comes from the texts manager; with none, no target is found and an app link
     * is the project (kind 4).
     */
    public RouteRequest(String url) {
        this(url, pathToken());
    }

    private RouteRequest(String url, String pathToken) {
        // A null URL becomes "", which has no scheme and so is kind 1.
        this.url = url != null ? url : "";
        Uri uri = Uri.parse(this.url);
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        if (SCHEME.equals(scheme)) {
            kind = kindOf(targetOf(uri, pathToken));
            // Names come from a set, so each is stored once; a repeated name gives its first
            // value.
            for (String name : uri.getQueryParameterNames()) {
                params.putValue(name, uri.getQueryParameter(name));
            }
        } else if ("tel".equals(scheme)) {
            kind = 2;
        } else {
            kind = "http".equals(scheme) || "https".equals(scheme) ? 0 : 1;
        }
    }

    private static String pathToken() {
        JGTextManager texts = JGTextManager.getInstance();
        return texts != null ? texts.getText("pathToken") : null;
    }

    /**
     * The path segment after the token (the host counts as the first segment), or "".
     */
    private static String targetOf(Uri uri, String pathToken) {
        java.util.ArrayList<String> segments = new java.util.ArrayList<>();
        if (uri.getHost() != null) {
            segments.add(uri.getHost());
        }
        segments.addAll(uri.getPathSegments());
        int token = pathToken != null ? segments.indexOf(pathToken) : -1;
        return token >= 0 && token + 1 < segments.size() ? segments.get(token + 1) : "";
    }

    private static int kindOf(String target) {
        switch (target) {
            case "program":
                return 3;
            case "guide":
                return 5;
            case "card":
                return 6;
            case "poi":
                return 8;
            default:
                return 4;
        }
    }

    public static boolean hasRequest(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    public static RouteRequest fromUri(Uri uri, String pathToken) {
        return new RouteRequest(uri.toString(), pathToken);
    }

    public int getKind() {
        return kind;
    }

    public Params getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }

    public String getPhone() {
        // For tel:123 this gives 123; any other kind gives null.
        return kind == 2 ? Uri.parse(url).getSchemeSpecificPart() : null;
    }

    public boolean isDeferred() {
        return deferred;
    }

    /**
     * True when the target can open now. Guide, card and POI targets need their guide downloaded;
     * when it is not but can be, the request is deferred (if allowed) until it is. The location,
     * when known, does not change where these links lead.
     */
    public boolean applyLocation(LocationData location, boolean allowDefer) {
        // Cleared first, so a request that opens now never keeps a deferred mark from an earlier
        // call.
        deferred = false;
        if (kind != 5 && kind != 6 && kind != 8) {
            return true;
        }
        // getTrail retains the trail; it is released as soon as its state is read.
        Trail trail = AlertManager.getInstance().getTrails().getTrail(params.getInt("guide"));
        if (trail == null) {
            return false;
        }
        int state = trail.getState();
        trail.release();
        // State 4 or 5 opens now; 3, or 6 and above, waits when allowed; any other state fails
        // outright.
        if (state == 4 || state == 5) {
            return true;
        }
        deferred = allowDefer && (state == 3 || state >= 6);
        return false;
    }

    /**
     * True for a screen target that can open now; links to pages and phones never open as a
     * screen.
     */
    public boolean canOpenDirectly(LocationData location) {
        // Kinds 0 to 2 stop here, so only kinds 3 and up can be marked deferred, and deferring is
        // always allowed.
        return kind > 2 && applyLocation(location, true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the URL and the deferred flag travel; kind and params are parsed again. The order
        // must match the Parcel constructor.
        out.writeString(url);
        out.writeByte((byte) (deferred ? 1 : 0));
    }

    protected RouteRequest(Parcel in) {
        // Parsed with the path token of now, not one a request from fromUri may have been given.
        this(in.readString());
        deferred = in.readByte() != 0;
    }

    public static final Creator<RouteRequest> CREATOR = new Creator<RouteRequest>() {
        @Override
        public RouteRequest createFromParcel(Parcel in) {
            return new RouteRequest(in);
        }

        @Override
        public RouteRequest[] newArray(int size) {
            return new RouteRequest[size];
        }
    };
}
