/*
 * Starts the splash screen with no active network and one saved JPEG wallpaper under
 * Pictures/JalvoBex, then checks that the splash shows its error text, hides pdesc and displays
 * that saved wallpaper. Before each test the device gets write and phone-state grants and mounted
 * external storage, so the splash can reach the Pictures folder.
 */
package com.jalvobex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Before
	public void device() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Native graphics mode lets Robolectric really encode and decode the JPEG, so the size of the
	 * picture that is shown can be checked.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void offlineStartShowsASavedWallpaperAndSplashError() throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "JalvoBex");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "wall_1_1024x576.jpg"))) {
			Bitmap.createBitmap(1024, 576, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline to the splash screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		TextView error = splash.findViewById(R.id.splash_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.pdesc).getVisibility());
		// the saved wallpaper, scaled to 512 wide, not a bundled 360x640 picture
		Field shown = SplashView.class.getDeclaredField("mBitmap");
		// mBitmap is private in SplashView, so reflection is needed to read the picture it shows.
		shown.setAccessible(true);
		Bitmap picture = (Bitmap) shown.get(splash.findViewById(R.id.header_picture));
		assertEquals(512, picture.getWidth());
		// The height keeps the saved picture's proportions: 576 × 512 / 1024 = 288.
		assertEquals(288, picture.getHeight());
	}
}
