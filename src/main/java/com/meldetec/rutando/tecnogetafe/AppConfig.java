/*
 * Keeps the app-wide configuration in static fields and prepares local storage at startup. init
 * picks image size limits from screen density and the ImageCache memory limit, loads the
 * "tecnogetafe" preferences, and compares the stored "version" with the requested one. A mismatch
 * drops the "checkServerData" preference and marks the databases and temp files for reset. init
 * then sets server fields by version number and calls applyResets, which copies or deletes files
 * under the app data directory. getPreferences returns null until init has run.
 */
package com.meldetec.rutando.tecnogetafe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import services.ImageCache;

public abstract class AppConfig {

	// Configuration
	public static			boolean keepStoredVersion = true;			// Use the stored version number
	public static			boolean useCache = true;
	public static			boolean singleGuide;
	/**
	 * Default of 5 minutes (300000 ms); version 0 lowers it to 10 seconds.
	 */
	public static			int timeoutMs = 5 * 60 * 1000;
	public static			int imageMaxWidth, imageMaxHeight;			// Max image size
	public static			String serverName;
	public static 			boolean debugMode;
	public static 			boolean releaseMode;
	public static			boolean localMode;
	public static 			boolean useServerData;
	public static			Runnable onResetTask;						// Task on reset
	private static			boolean resetMainDb;      								// Need to reset the main db
	private static			boolean resetProjectsDb;  								// Need to reset projects db
	private static			boolean resetNewsDb;      								// Need to reset news db
	private static			boolean resetUpdatesDb;   								// Need to reset project updates db
	private static			boolean resetLogDb;       								// Need to reset the log db
	private static			boolean resetTmpFiles;    								// Need to reset the temp files
	private static			boolean exportMainDb;   								// Need to copy the main db to external storage
	/**
	 * True on API 16 or lower; refreshView only acts in that case.
	 */
	public  static final	boolean legacySdk = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN; // Legacy Android events and APIs

	private static SharedPreferences preferences;								// Local preferences
	public static SharedPreferences getPreferences() { return preferences; }

	/**
	 * inMemory is in MiB. For example, density 2.0 with 64 MiB gives 2048x1024, density 3.0 with
	 * 96 MiB gives 2048x2048, and any density below 1.7 gives 1024x1024.
	 */
	private static void chooseImageSize(float inDensity, int inMemory) {
		// Image max resolution
		if (inDensity >= 1.7) {
			// Both dimensions reach 2048 only with more than 110 MiB, or more than 80 MiB on
			// screens denser than 2.1.
			if (inMemory > 110 || (inDensity > 2.1f && inMemory > 80)) {
				imageMaxWidth = 2048;
				imageMaxHeight = 2048;
				return;
			}
			imageMaxWidth = 2048;
			imageMaxHeight = (inMemory > 40 ? 1024 : 512);
		} else {
			imageMaxWidth = 1024;
			imageMaxHeight = 1024;
		}
	}

	private static void copyDatabase(String fileName, Context context) {
		// The name starts with a slash but is resolved under the data directory, for example
		// dataDir/data/datosAplicacion.db. The copy goes to the same relative path under the
		// external files directory.
		File sourcePath = new File(new File(context.getApplicationInfo().dataDir), fileName);
		File targetPath = new File(context.getExternalFilesDir(null), fileName);
		try {
			FileInputStream input = new FileInputStream(sourcePath);
			FileOutputStream output = new FileOutputStream(targetPath);
			// Copies the whole file in one channel transfer from offset 0.
			input.getChannel().transferTo(0, input.getChannel().size(), output.getChannel());
			input.close();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void deleteDatabaseFiles(String fileName, Context context) {
		File dataPath = new File(context.getApplicationInfo().dataDir);
		File filePath = new File(dataPath, fileName);
		if (filePath.exists() && !filePath.delete())
			Log.e("tecnogetafe", "Can´t delete file " + fileName);
		// Builds the companion resource folder from the name without its extension, so
		// "/data/datosAplicacion.db" gives dataDir/data/datosAplicacion_res.
		int dotIndex = fileName.lastIndexOf(".");
		File dirPath = new File(dataPath, (dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName) + "_res");
		if (dirPath.exists())
			clearDirectory(dirPath);
	}

	private static void deleteTmpFiles(String fileName, Context context) {
		File dataPath = new File(context.getApplicationInfo().dataDir);
		File filePath = new File(dataPath, fileName);
		if (filePath.isDirectory()) {
			// Matches names ending in ".tmp" without regard to case, and only at the top level of
			// the folder.
			String[] files = filePath.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".tmp");
				}
			});
			for (String element : files) {
				if (!new File(filePath, element).delete())
					Log.w("tecnogetafe", "Can't delete file " + element);
			}
		}
	}

	/**
	 * Deletes only the folder's direct entries and keeps the folder itself; a non-empty subfolder
	 * cannot be deleted and is logged instead.
	 */
	private static void clearDirectory(File dirPath) {
		if (dirPath.isDirectory()) {
			for (String file : dirPath.list()) {
				if (!new File(dirPath, file).delete())
					Log.w("tecnogetafe", "Can't delete file " + file);
			}
		}
	}

	static void init(int inVersion, Context context) {
		// Get preferences
		float density = context.getResources().getDisplayMetrics().density;
		// Integer division by 1 MiB, so the limit is truncated to whole mebibytes.
		int totalMemory = (int) (ImageCache.getInstance().getMemoryLimit() / (1024 * 1024));
		chooseImageSize(density, totalMemory);
		// Preferences are opened on the first call only and reused afterwards.
		if (preferences == null)
			preferences = context.getSharedPreferences(
					"tecnogetafe", Context.MODE_PRIVATE);
		// When no version is stored yet, the requested one is the default, so a first install does
		// not count as an upgrade.
		int version = preferences.getInt("version", inVersion);
		if (keepStoredVersion)
			inVersion = version;
		boolean doUpgrade = version != inVersion;
		if (doUpgrade)
			preferences.edit().remove("checkServerData").apply();
		preferences.edit().putInt("version", inVersion).apply();
		// Set default reset options
		resetMainDb = doUpgrade;
		resetProjectsDb = doUpgrade;
		resetUpdatesDb = doUpgrade;
		resetLogDb = doUpgrade;
		resetTmpFiles = doUpgrade;
		resetNewsDb = false;
		// Default options
		localMode = true;
		debugMode = false;
		exportMainDb = false;
		// Set configuration according to version number
		switch (inVersion) {
			case 1:
				serverName = "server_calidad";
				useServerData = true;
				releaseMode = false;
				break;
			case 3:
				serverName = "server";
				useServerData = true;
				releaseMode = false;
				break;
			case 4:
				// Only version 4 turns local mode off.
				localMode = false;
				serverName = "server_debug";
				useServerData = true;
				releaseMode = false;
				break;
			case 0:
				// Debug
				timeoutMs = 10 * 1000;
				serverName = "server_debug";
				useServerData = false;
				releaseMode = false;
				onResetTask = new Runnable() {
					@Override
					public void run() {
						ImageCache.getInstance().releaseAll();
					}
				};
				break;
			default:
				// Not recognized
				break;
		}
		// Runs after the flags above are set, so their values for this version decide which files
		// are removed.
		applyResets(context);
	}

	/**
	 * Calling setLayoutParams with the same params makes the view request a new layout on legacy
	 * SDKs.
	 */
	public static void refreshView(View view) {
		if (legacySdk) {
			// Re-apply the layout params on legacy SDKs
			ViewGroup.LayoutParams params = view.getLayoutParams();
			view.setLayoutParams(params);
		}
	}

	private static void applyResets(Context context) {
		// The export runs before the deletions, so the copy is taken before the main database can
		// be deleted in the same pass.
		if (exportMainDb)
			copyDatabase("/data/datosAplicacion.db", context);
		if (resetMainDb)
			deleteDatabaseFiles("/data/datosAplicacion.db", context);
		if (resetProjectsDb)
			deleteDatabaseFiles("/data/datosProyectos.db", context);
		if (resetUpdatesDb)
			deleteDatabaseFiles("/data/updateDatosProyectos.db", context);
		if (resetNewsDb)
			deleteDatabaseFiles("/data/datosActualidad.db", context);
		if (resetLogDb)
			deleteDatabaseFiles("/data/datosLog.db", context);
		if (resetTmpFiles)
			deleteTmpFiles("/data", context);
	}

}
