/*
 * Loads one guide card from the guide database found by DbHelper.findDatabase(7, guideId). The
 * constructor checks the access rules, reads the card's pois_fichas row into fields, splits its
 * video list into Waypoints, takes the icon drawable, then reads the card's fichas_imagenes rows
 * into CardItems and closes the database. A card that is withheld, or whose database cannot be
 * opened, keeps its defaults: an empty title, coordinates 0 (so no location), a null icon and
 * HTML, and empty lists. The static helpers classify card templates and load a card's panoramas
 * through the same database lookup.
 */
package model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.guide2.AccessRules;
import content.PanoData;
import database.DbHelper;
import geo.GeoPoint;
import images.AudioResource;
import images.BitmapResource;
import images.ImageResource;

/**
 * One card ("ficha") of a guide, a pois_fichas row with its pictures (fichas_imagenes): title,
 * icon, location, HTML header and info, audio, video links, a route to it and its panoramas. A
 * card the guide's access rules withhold loads empty. The guide's database must be registered
 * (the guide is open).
 */
public class CardData {

    /**
     * The two HTML parts of a card.
     */
    public static class HtmlContent {
        private final String headerHtml;
        private final String infoHtml;

        HtmlContent(String headerHtml, String infoHtml) {
            this.headerHtml = headerHtml;
            this.infoHtml = infoHtml;
        }

        public String getHeaderHtml() {
            return headerHtml;
        }

        public String getInfoHtml() {
            return infoHtml;
        }
    }

    private final int guideId;
    private final String id;
    private String title = "";
    private double latitude;
    private double longitude;
    private Drawable icon;
    private HtmlContent htmlContent;
    private long audioRes;
    private int panoCount;
    private boolean route;
    private final ArrayList<Waypoint> waypoints = new ArrayList<>();
    private final ArrayList<CardItem> images = new ArrayList<>();

    public CardData(Context context, int guideId, String cardName, AccessRules rules) {
        this.guideId = guideId;
        this.id = cardName;
        JGDatabase db = DbHelper.getInstance().findDatabase(7, guideId);
        // The rules are checked first, so a withheld card never opens the database; only the path
        // that opened it reaches db.close below.
        if ((rules != null && !rules.allows(cardName, 3)) || db == null || !db.openWritable()) {
            return;
        }
        JGTextManager texts = JGTextManager.getInstance();
        Rows row = db.rawSelect("SELECT * FROM pois_fichas WHERE id = ?", new String[]{cardName});
        if (row.next()) {
            // The title, header, info and audio columns are named through withSecondarySuffix,
            // while the other columns are read by their plain names.
            title = row.getString(texts.withSecondarySuffix("title"));
            latitude = row.getDouble("lat");
            longitude = row.getDouble("lon");
            String header = row.getString(texts.withSecondarySuffix("header"));
            String info = row.getString(texts.withSecondarySuffix("info"));
            // HTML content is null only when both parts are empty; a card with just a header or
            // just info still gets an HtmlContent.
            htmlContent = header.isEmpty() && info.isEmpty() ? null : new HtmlContent(header, info);
            audioRes = row.getResource(texts.withSecondarySuffix("audio"));
            panoCount = row.getInt("panoCount");
            route = row.getBoolean("ruta");
            // Pieces are trimmed and blank ones skipped, so "a; ;b" gives two waypoints, "a" and
            // "b".
            for (String video : row.getString("videos").split(";")) {
                if (!video.trim().isEmpty()) {
                    waypoints.add(new Waypoint(video.trim()));
                }
            }
            // The icon's data is loaded at mask 2 just long enough to take its drawable, then the
            // resource is released with mask 3.
            BitmapResource iconRes = (BitmapResource) ImageResource.obtain(row.getResource("icono_res"), guideId, 0, false);
            if (iconRes != null) {
                iconRes.loadFrom(db, 2);
                icon = iconRes.getDrawable();
                iconRes.release(3);
            }
        }
        // The row is closed even when no card row matched; the pictures are still queried in that
        // case.
        row.close();
        // Rows come ordered by orden, so the images list keeps that order.
        Rows pictures = db.rawSelect("SELECT * FROM fichas_imagenes WHERE id_ficha = ? ORDER BY orden", new String[]{cardName});
        while (pictures.next()) {
            images.add(new CardItem(pictures, guideId, texts.withSecondarySuffix("title"), texts.withSecondarySuffix("subtitle")));
        }
        pictures.close();
        db.close();
    }

    /**
     * The card type of a card template: 1 panorama ("vistaficha360"), 2 the second card layout
     * ("vistaficha2"), 0 any other card, -1 none.
     */
    public static int parse(String ficha) {
        if (ficha == null || ficha.isEmpty()) {
            return -1;
        }
        String template = ficha.toLowerCase();
        // The match ignores case: "VistaFicha360" gives 1, "vistaficha2" gives 2, "vistaficha"
        // gives 0.
        return template.equals("vistaficha360") ? 1 : (template.equals("vistaficha2") ? 2 : 0);
    }

    /**
     * The type of a card given by id: the type it was given, or -1 when there is no card.
     */
    public static int resolveType(String ficha, int type) {
        // Only the emptiness of ficha is checked; any non-empty id passes type through unchanged.
        return ficha == null || ficha.isEmpty() ? -1 : type;
    }

    /**
     * The panoramas of a panorama card, in order.
     */
    public static ArrayList<PanoData> getPanoramas(String cardId, int guideId) {
        ArrayList<PanoData> panoramas = new ArrayList<>();
        JGDatabase db = DbHelper.getInstance().findDatabase(7, guideId);
        if (db != null && db.openWritable()) {
            Rows rows = db.rawSelect("SELECT * FROM panoramas WHERE id_ficha = ? ORDER BY orden", new String[]{cardId});
            String titleColumn = JGTextManager.getInstance().withSecondarySuffix("title");
            while (rows.next()) {
                panoramas.add(new PanoData(rows, titleColumn));
            }
            rows.close();
            db.close();
        }
        return panoramas;
    }

    public String getId() {
        return id;
    }

    public int getGuideId() {
        return guideId;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasGeo() {
        // A location of exactly 0,0 counts as none, so getLocation returns null for it and
        // hasRoute is false.
        return latitude != 0 || longitude != 0;
    }

    public GeoPoint getLocation() {
        return hasGeo() ? new GeoPoint(latitude, longitude) : null;
    }

    public String getGeoText() {
        // Longitude is passed before latitude; a card with no location still formats as 0,0.
        return JGTextManager.getInstance().formatCoordinates(longitude, latitude);
    }

    public Drawable getIcon() {
        return icon;
    }

    public HtmlContent getHtmlContent() {
        return htmlContent;
    }

    public boolean hasPanorama() {
        return panoCount > 0;
    }

    public int getVideoCount() {
        return waypoints.size();
    }

    public List getWaypoints() {
        return waypoints;
    }

    public boolean hasRoute() {
        // A route needs both the ruta flag and a location.
        return route && hasGeo();
    }

    public ArrayList<CardItem> getImages() {
        return images;
    }

    public int getImageCount() {
        return images.size();
    }

    /**
     * The card's audio as a file, or null when it has none.
     */
    public File getAudioFile() {
        return AudioResource.fileOf(audioRes, guideId);
    }
}
