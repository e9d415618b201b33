package app.guide2;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.Rows;

import java.util.HashMap;
import model.CardData;
import images.BitmapResource;
import images.ImageResource;

public class PoiInfo {

	private int id;
	private String text, ficha;
	private BitmapResource image;
	private int type;
	
	PoiInfo(Rows rs, HashMap<String, PoiRecord> poiMap, int guideId) {
		id = rs.getInt("id");
		text = rs.getString(JGTextManager.getInstance().getText("texto"));
		ficha = rs.getString("ficha");
		type = -1;
		image = (BitmapResource) ImageResource.obtain(rs.getResource("image_res"), guideId, 0, true);
		// Empty text, empty ficha or a missing image makes the constructor fall back to the
		// PoiRecord keyed by id_poi; with no such record the blanks remain.
		if (image == null || text.isEmpty() || ficha.isEmpty()) {
			PoiRecord record = poiMap.get(rs.getString("id_poi"));
			if (record != null) {
				if (text.isEmpty()) {
					text = record.getTitle();
				}
				if (ficha.isEmpty()) {
					ficha = record.getFicha();
					// The type is copied only with a borrowed ficha, so it stays paired with it.
					type = record.getType();
				}
				if (image == null) {
					image = (BitmapResource) ImageResource.obtain(record.getImageRes(4), guideId, 0, true);
				}
			}
		} 
		// Without a borrowed type, it is derived from ficha and the cursor's aux value.
		if (type == -1) {
			type = CardData.resolveType(ficha, rs.getInt("cardType"));
		}
	}
	
	private void unloadImage() {
		if (image != null) {
			image.release(2);
		}
	}
	
	private boolean loadImage() {
		// Acquires only an image that nothing holds yet; the caller releases only what this acquired.
		if (image != null && !image.isLoaded()) {
			image.acquire(2);
			return true;
		}
		return false;
	}
	
	/**
	 * Call this method once the caller object is no longer going to hold any references to this PoiInfo object.
	 */
	public void dispose() {
		if (image != null) {
			image.release();
			image = null;
		}
	}
	
	public String getFicha() {
		return ficha;
	}
	
	public int getType() {
		return type;
	}

	public BitmapDrawable getIconDrawable() {
		// The image's load state is set before it is drawn and reset afterwards if this call set it,
		// returning null once disposed.
		boolean acquired = loadImage();
		BitmapDrawable drawable = image != null ? image.getDrawable() : null;
		if (acquired) unloadImage();
		return drawable;
	}
	
	public int getId() {
		return id;
	}
	
	public String getText() {
		return text;
	}
}
