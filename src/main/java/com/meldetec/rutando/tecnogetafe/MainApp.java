/*
 * Sets up process-wide services once per app start. ImageCache is initialised before
 * AppConfig.init, which reads its memory limit. Version 3 selects the "server" configuration. The
 * singleGuide setting also turns off alert sounds.
 */
package com.meldetec.rutando.tecnogetafe;

import android.app.Application;
import android.content.Context;

import com.meldetec.library.extensions.JGTextManager;

import settings.SettingsStore;

import app.guide2.Guide;

import alerts.AlertManager;

import database.DbHelper;

import services.Analytics;
import services.Device;
import services.ImageCache;

public class MainApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Context context = getApplicationContext();
		ImageCache.init();
		float serverScale = context.getResources().getDimension(R.dimen.server_scale);
		AppConfig.init(3, context);
		SettingsStore.load(context, "appData.plist");
		// Read after SettingsStore.load, and before setSoundEnabled, which depends on it.
		AppConfig.singleGuide = SettingsStore.getInstance().getBoolean("singleGuide", false);
		DbHelper.init(context);
		Analytics.init();
		Analytics.logScreen(0);
		Device.setup(context);
		JGTextManager.init(context, R.string.class);
		// Setup alerts
		AlertManager.setScale(serverScale);
		AlertManager.getInstance().setSoundEnabled(!AppConfig.singleGuide);
		AlertManager.getInstance().start();
		AlertManager.getInstance().getService().bind(context);
		// Setup guide
		Guide.mapScale = getApplicationContext().getResources().getDimension(R.dimen.map_scale);
		Guide.referenceScale = Device.getInstance().getScreenScale();
	}

}
