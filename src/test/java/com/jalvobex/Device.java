package com.jalvobex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvobex.helper.Utils;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper doing the host's part: the device's grants and storage, the services the app starts, the activities it starts. */
public final class Device {
	/** The splash screen of the last start, for its error text. */
	public static SplashScreen lastSplash;

	/** Grants what the app asks for, mounts external storage and makes sure the API stand-in is up. */
	public static Application prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandIn.ensure();
		return app;
	}

	/** Starts the services the app asked for so far (RegistrationIntentService). */
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (service.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
				Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
			}
		}
	}

	/** The next activity the given one started, created and shown, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) return null;
		return Robolectric.buildActivity(type, next).setup();
	}

	/**
	 * Each app start is a fresh process, but Robolectric keeps the support library's static
	 * LocalBroadcastManager between tests: earlier tests' splash screens would hear
	 * "registrationComplete" and run their chains alongside.
	 */
	public static void forgetReceivers() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * True when no API request of the app runs or waits and the main looper has nothing due. The
	 * app's one AsyncHttpClient lives on between tests and shares one HttpContext among its
	 * requests, so a start waits for an earlier test's requests first.
	 */
	public static boolean settled() {
		try {
			Field client = Utils.APIClient.class.getDeclaredField("client");
			client.setAccessible(true);
			ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
			return pool.getCompletedTaskCount() == pool.getTaskCount() && shadowOf(Looper.getMainLooper()).isIdle();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the start-up chain from the launcher activity against the stand-in; returns the main screen, or null with the splash left showing its error. */
	public static ActivityController<MainActivity> start() throws Exception {
		forgetReceivers();
		prepare();
		StandIn.await(Device::settled);
		SplashScreen splash = lastSplash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		StandIn.await(() -> {
			runStartedServices();
			return splash.isFinishing() || splash.findViewById(R.id.splash_error).getVisibility() == android.view.View.VISIBLE;
		});
		return follow(splash, MainActivity.class);
	}
}
