package com.meldetec.rutando.tecnogetafe;

import android.app.Application;
import android.content.Context;

import f1.PlistPrefs;

import app.ui.AppPrefs;

import app.guide2.Guide;

import g1.SyncReceiver;

import o1.AlertManager;

import s0.DbHelper;

import v1.Analytics;
import v1.Device;
import v1.ImageCache;

public class MainApp extends Application {

	@Override
	public void onCreate() {
		Context context;
		float serverScale;
		super.onCreate();
		context = getApplicationContext();
		// The image cache must exist before AppConfig.init, which reads its memory limit to choose
		// image sizes.
		ImageCache.init();
		serverScale = context.getResources().getDimension(R.dimen.server_scale);
		AppConfig.init(3, context);
		PlistPrefs.load(context, "appData.plist");
		// singleGuide is read from the plist after init, and later decides whether alert sounds
		// are on.
		AppConfig.singleGuide = PlistPrefs.get().getBoolean("singleGuide", false);
		DbHelper.init(context);
		Analytics.init();
		Analytics.logScreen(0);
		Device.setup(context);
		AppPrefs.register(context, SyncReceiver.class);
		// Setup alerts
		AlertManager.setScale(serverScale);
		// Alert sounds are turned off in single-guide builds.
		AlertManager.getInstance().setSoundEnabled(!AppConfig.singleGuide);
		AlertManager.getInstance().start();
		AlertManager.getInstance().getService().bind(context);
		// Setup guide
		Guide.mapScale = getApplicationContext().getResources().getDimension(R.dimen.map_scale);
		Guide.referenceScale = Device.getInstance().getScreenScale();
	}

}
