package app.guide2;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import app.PoiContext;
import carto.ZoneInfo;
import database.DbHelper;
import geo.GeoCenter;
import geo.MapPoint;
import images.AudioResource;
import images.BitmapResource;
import images.ImageResource;
import mapfile.MapFile;

/**
 * One POI of a guide (a pois row): its marker on the map, its geographic location, its texts and
 * picture, and the card it opens. The row's columns are kept as properties by index; 6 and 7 are
 * the POI's icons in the panorama atlas.
 */
public class PoiRecord {

    /**
     * Picks POIs out of a guide's POIs.
     */
    public interface Filter {
        List filter(Collection<PoiRecord> pois);
    }

    private final String id;
    private final int guideId;
    private final String[] properties;
    private final MapPoint position;
    private final double latitude;
    private final double longitude;
    private final String title;
    private final String description;
    private final boolean excluded;
    private final boolean trackable;
    private final boolean geoReferenced;
    private final int referenceCount;
    private final ZoneInfo entry;
    private final PoiIconLoader iconLoader;
    private BitmapResource image;
    private String ficha;
    private int type;
    private int imageCount;
    private int panoCount;
    private boolean hasAudio;

    /**
     * Registers the POI's icon loader in iconLoaders, shared with the POIs that use the same icon.
     */
    public PoiRecord(Rows row, int guideId, MapFile baseMap, HashMap iconLoaders, PoiContext context, AccessRules rules) {
        this.guideId = guideId;
        id = row.getString("id");
        // Every column is copied as text by index, so getProperty answers for any column of the
        // row.
        properties = new String[row.getColumnCount()];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = row.getString(i);
        }
        position = new MapPoint(row.getDouble("x"), row.getDouble("y"));
        latitude = row.getDouble("lat");
        longitude = row.getDouble("lon");
        title = row.getString(context.getTitleColumn());
        description = row.getString(context.getDescripColumn());
        excluded = row.getBoolean("excluido");
        trackable = row.getBoolean("seguible");
        geoReferenced = row.getBoolean("georef");
        referenceCount = row.getInt("referencias");
        // A card the rules withhold is no card at all.
        ficha = rules.allows(row.getString("ficha"), 3) ? row.getString("ficha") : "";
        // -1 marks "no card"; hasDetails rejects it as well as an empty ficha.
        type = ficha.isEmpty() ? -1 : row.getInt("tipoFicha");

        String icon = row.getString("icono");
        PoiIconLoader loader = (PoiIconLoader) iconLoaders.get(icon);
        // An empty icon name gets no loader, so getIcon returns null; an icon name already seen
        // reuses the loader of the first POI with it.
        if (loader == null && !icon.isEmpty()) {
            loader = new PoiIconLoader(icon, guideId);
            iconLoaders.put(icon, loader);
        }
        iconLoader = loader;
        // Marker anchored at the map position and shown from zoom 0 to 28.
        entry = new ZoneInfo(position, 0, 28);
        // Without a base map the marker has no sprite entry.
        entry.setEntry(baseMap != null ? baseMap.getEntry(icon) : null);
        image = (BitmapResource) ImageResource.obtain(row.getResource("image_res"), guideId, 0, true);
    }

    public String getId() {
        return id;
    }

    public String getProperty(int index) {
        // An index out of range gives null instead of throwing.
        return index >= 0 && index < properties.length ? properties[index] : null;
    }

    /**
     * The card's type, as CardData.parse gives it; 255 keeps the type the row gave.
     */
    public int getType() {
        return type;
    }

    public void setCard(int cardType) {
        type = cardType;
    }

    public String getFicha() {
        return ficha;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public void setPanoCount(int panoCount) {
        this.panoCount = panoCount;
    }

    public void setHasAudio(int hasAudio) {
        // Any non-zero value counts as having audio.
        this.hasAudio = hasAudio != 0;
    }

    /**
     * True when the POI opens a card.
     */
    public boolean hasDetails() {
        // A card the rules withhold arrives here with an empty ficha and type -1; type 255 also
        // means no card.
        return !ficha.isEmpty() && type != -1 && type != 255;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public ZoneInfo getEntry() {
        return entry;
    }

    public MapPoint getPosition() {
        return position;
    }

    public boolean hasLocation() {
        // 0,0 is read as "no location", so a POI placed exactly there counts as unlocated.
        return latitude != 0 || longitude != 0;
    }

    public GeoCenter getLocation() {
        return new GeoCenter(latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isTrackable() {
        return trackable;
    }

    public boolean isGeoReferenced() {
        return geoReferenced;
    }

    public boolean hasReferences() {
        return referenceCount > 0;
    }

    public int getReferenceCount() {
        return referenceCount;
    }

    /**
     * The POI's icon from its guide's icon table; every size shares that one icon.
     */
    public BitmapDrawable getIcon(int size) {
        if (iconLoader == null) {
            return null;
        }
        // Loaded just around reading the drawable and unloaded with the same arguments, keeping
        // the two calls balanced.
        iconLoader.load(2, null);
        BitmapDrawable icon = iconLoader.getDrawable();
        iconLoader.unload(2, null);
        return icon;
    }

    /**
     * The resources_ext id of the POI's picture; every size shares that one picture.
     */
    public long getImageRes(int size) {
        // 0 when the POI has no picture.
        return image != null ? image.getEntry().getResourceId() : 0;
    }

    /**
     * Pair each call with releaseImage; both use the same argument 2.
     */
    public void retainImage() {
        if (image != null) {
            image.acquire(2);
        }
    }

    public Drawable getImage() {
        return image != null ? image.getDrawable() : null;
    }

    public void releaseImage() {
        if (image != null) {
            image.release(2);
        }
    }

    /**
     * The audio of the POI's card as a file, or null when it has none.
     */
    public File getAudioFile() {
        // Without audio no database is looked up and null is returned.
        JGDatabase db = hasAudio ? DbHelper.getInstance().findDatabase(7, guideId) : null;
        if (db == null || !db.openWritable()) {
            return null;
        }
        // The column name depends on the current text setting; the card id is bound as a
        // parameter, not spliced into the SQL.
        Rows row = db.rawSelect("SELECT " + JGTextManager.getInstance().withSecondarySuffix("audio")
                + " FROM pois_fichas WHERE id = ?", new String[]{ficha});
        // No matching card row gives 0, which is still passed to AudioResource.fileOf.
        long audioRes = row.next() ? row.getLong(0) : 0;
        row.close();
        // The database stays open only for this one query.
        db.close();
        return AudioResource.fileOf(audioRes, guideId);
    }

    public void recycle() {
        if (image != null) {
            // The reference is dropped as well, so a second recycle does nothing and getImage then
            // returns null.
            image.release();
            image = null;
        }
    }
}
