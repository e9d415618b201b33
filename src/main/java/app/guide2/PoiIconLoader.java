/*
 * Loads a POI icon in two layers for a guide. Layer bit 1 (index 0) obtains the BitmapResource
 * from an "iconos" row, and layer bit 2 (index 1) holds its bitmap data through acquire(2). load,
 * onDataChanged and reloadFrom fill the layers from the database, a given cursor or a given
 * database; unload releases them in reverse order. Every state-changing entry point is
 * synchronized, so the layer flags and icon change together.
 */
package app.guide2;

import android.graphics.drawable.BitmapDrawable;

public class PoiIconLoader extends loader.BaseLoader {

	private int guideId;
	/**
	 * Null until layer 0 finds a row, so getDrawable returns null and getByteSize returns 0 until
	 * then.
	 */
	private images.BitmapResource icon;
	
	public PoiIconLoader(String id, int guideId) {
		super(id);
		this.guideId = guideId;
	}
	
	private void releaseIconData() {
		// Pairs with the acquire(2) in holdIconData.
		dropResource(icon, 2);
	}
	
	private void releaseIconHandle() {
		dropResource(icon, 1);
	}
	
	private void holdIconData() {
		// Holds the icon's data even when another holder has it loaded, as releaseIconData lets go of it.
		if (icon != null) {
			icon.acquire(2);
		}
	}

	
	/*
	#########################################################################################################################
	############################################### DATABASE QUERIES ########################################################
	#########################################################################################################################
	*/
	
	private void loadIconFromDb() {
		database.DbHelper helper = database.DbHelper.getInstance();
		com.meldetec.library.extensions.database.JGDatabase db = helper.findDatabase(7, guideId);
		// If the database is absent or fails to open, nothing is read, the icon stays as it was,
		// and no close is needed.
		if (db != null && db.openWritable()) {
			readIconRow(db);
			db.close();
		}		
	}
	
	private void readIconRow(com.meldetec.library.extensions.database.JGDatabase db) {
		// The row is looked up by this loader's name, not by guideId; with no matching row the
		// icon stays as it was.
		com.meldetec.library.extensions.database.Rows rs = db.rawSelect("SELECT * FROM iconos WHERE id = ?", new String[] {(String) id});
		if (rs.moveToFirst()) {
			loadIconFromCursor(rs);
		}
		// Closed whether or not a row matched.
		rs.close();
	}
	
	private void loadIconFromCursor(com.meldetec.library.extensions.database.Rows rs) {
		icon = (images.BitmapResource) images.ImageResource.obtain(rs.getResource("image_res"), guideId, 0, true);
	}
	
	/*
	#########################################################################################################################
	################################################### Overrides ###########################################################
	#########################################################################################################################
	*/
	
	public BitmapDrawable getDrawable() {
		return icon != null ? icon.getDrawable() : null;
	}
	
	protected long getByteSize() {
		return icon != null ? icon.getEntry().getSize() : 0;
	}

	@Override
	public synchronized void onDataChanged(com.meldetec.library.extensions.database.Rows c, int layer) {
		if (c == null) throw new NullPointerException("rs == null");
		// Bit 1 fills the handle before bit 2 holds data, so a layer value of 3 has an icon by the
		// time holdIconData runs.
		if ((layer & 1) != 0) {
			if (beginLoad(0)) {
				loadIconFromCursor(c);
			}
		}
		if ((layer & 2) != 0) {
			if (beginLoad(1)) {
				holdIconData();
			}
		}
	}

	@Override
	public synchronized void load(int layers, loader.LoadCallback callback) {
		if ((layers & 1) != 0) {
			if (beginLoad(0)) {
				loadIconFromDb();
			}
			// endLoad runs even when beginLoad declines, so the callback hears about each
			// requested layer.
			endLoad(callback, 0);
		}
		if ((layers & 2) != 0) {
			if (beginLoad(1)) {
				holdIconData();
			}
			endLoad(callback, 1);
		}
	}

	@Override
	public synchronized void unload(int layers, loader.LoadCallback callback) {
		layers = unloadMask(layers);
		// Data is released before the handle, the reverse of load order, so the handle outlives
		// its data.
		if ((layers & 2) != 0) {
			if (beginUnload(1)) {
				releaseIconData();
			}
			endUnload(callback, 1);
		}
		if ((layers & 1) != 0) {
			if (beginUnload(0)) {
				releaseIconHandle();
			}
			endUnload(callback, 0);
		}
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public int getKind() {
		return 3;
	}
	

	@Override
	public synchronized void reloadFrom(com.meldetec.library.extensions.database.JGDatabase db, int layer) {
		if (db == null) throw new NullPointerException("db == null");
		if ((layer & 1) != 0) {
			if (beginLoad(0)) {
				// Uses the caller's database as given, without opening or closing it.
				readIconRow(db);
			}
		}
		if ((layer & 2) != 0) {
			if (beginLoad(1)) {
				holdIconData();
			}
		}
	}

}
