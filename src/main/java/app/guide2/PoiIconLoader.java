package app.guide2;

import android.graphics.drawable.BitmapDrawable;

/**
 * Loads one icon over layered bit masks: bit 1 is the icon data and bit 2 its release; the loader
 * reports three layers and load order 2.
 */
public class PoiIconLoader extends loading.BaseLoader {

	private int resourceId;
	private images.BitmapResource icon;
	
	public PoiIconLoader(String id, int resId) {
		super(id);
		resourceId = resId;
	}
	
	private void unlockIcon() {
		updateImage(icon, 2);
	}
	
	private void lockIcon() {
		updateImage(icon, 1);
	}
	
	private void releaseIcon() {
		// A busy icon is left in its current load state rather than forced to state 2.
		if (icon != null && !icon.isBusy()) {
			icon.setLoadState(2);
		}
	}

	
	/*
	#########################################################################################################################
	############################################### DATABASE QUERIES ########################################################
	#########################################################################################################################
	*/
	
	private void loadIconFromDb() {
		storage.Database db;
		storage.DbHelper helper = storage.DbHelper.getInstance();
		db = helper.findRecord(7, resourceId);
		// A null or closed handle skips the read, so the icon is left unchanged.
		if (db != null && db.isOpen()) {
			readIconRow(db);
			db.close();
		}		
	}
	
	private void readIconRow(storage.Database db) {
		storage.Cursor rs;
		// The row is looked up by this loader's name, not by resourceId; with no matching row the
		// icon stays as it was.
		rs = db.rawQuery("SELECT * FROM iconos WHERE id = ?", new String[] {(String) name});
		if (rs.moveToFirst()) {
			loadIconFromCursor(rs);
		}
		// The cursor is closed whether or not a row was found.
		rs.close();
	}
	
	private void loadIconFromCursor(storage.Cursor rs) {
		icon = (images.BitmapResource) images.ImageResource.createImage(rs.getResourceRef("image_res"), resourceId, 0, true);
	}
	
	/*
	#########################################################################################################################
	################################################### Overrides ###########################################################
	#########################################################################################################################
	*/
	
	public BitmapDrawable getDrawable() {
		return icon != null ? icon.toDrawable() : null;
	}
	
	protected long getByteSize() {
		// Returns 0 while no icon exists, so an unloaded loader counts as empty.
		return icon != null ? ((images.SizedEntry) icon.getEntry()).getSize() : 0;
	}

	@Override
	public synchronized void applyCursor(storage.Cursor c, int layer) {
		// Rejects a null cursor before any layer bit is checked, even when no bit would use it.
		if (c == null) throw new NullPointerException("rs == null");
		if ((layer & 1) != 0) {
			if (isLoaded(0)) {
				loadIconFromCursor(c);
			}
		}
		if ((layer & 2) != 0) {
			if (isLoaded(1)) {
				releaseIcon();
			}
		}
	}

	@Override
	public synchronized void applyUpdate(int layers, loading.LoadCallback callback) {
		if ((layers & 1) != 0) {
			if (isLoaded(0)) {
				loadIconFromDb();
			}
			// The callback is notified for layer 0 whether or not the icon was reloaded.
			loadFrom(callback, 0);
		}
		if ((layers & 2) != 0) {
			if (isLoaded(1)) {
				releaseIcon();
			}
			loadFrom(callback, 1);
		}
	}

	@Override
	public synchronized void applyFlags(int layers, loading.LoadCallback callback) {
		// Layers are released in reverse: the release layer (2) is undone before the data layer
		// (1).
		layers = toFlags(layers);
		if ((layers & 2) != 0) {
			if (isPending(1)) {
				unlockIcon();
			}
			unloadFrom(callback, 1);
		}
		if ((layers & 1) != 0) {
			if (isPending(0)) {
				lockIcon();
			}
			unloadFrom(callback, 0);
		}
	}

	@Override
	public int getLoadOrder() {
		return 2;
	}

	@Override
	public int getLayerCount() {
		return 3;
	}
	

	@Override
	public synchronized void applyDatabase(storage.Database db, int layer) {
		if (db == null) throw new NullPointerException("db == null");
		if ((layer & 1) != 0) {
			if (isLoaded(0)) {
				readIconRow(db);
			}
		}
		if ((layer & 2) != 0) {
			if (isLoaded(1)) {
				releaseIcon();
			}
		}
	}

}
