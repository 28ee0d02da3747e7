package com.jalvobex;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.IOException;

/**
 * Built-in cropper: takes the middle part of the image in the intent data with the proportions of
 * outputX×outputY, scales it to that size and, with setWallpaper, sets it as the wallpaper.
 * Returns RESULT_OK once done, RESULT_CANCELED when the image cannot be read or set.
 */
public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent in = getIntent();
		int x = in.getIntExtra("outputX", 0), y = in.getIntExtra("outputY", 0);
		// Without a wallpaper size the screen size is used.
		if (x <= 0 || y <= 0) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			x = dm.widthPixels;
			y = dm.heightPixels;
		}
		final int w = x, h = y;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = RESULT_CANCELED;
				Bitmap src = ShowFullImages.decodeFile(in.getData().getPath(), w, h);
				if (src != null) {
					try {
						if (in.getBooleanExtra("setWallpaper", false))
							WallpaperManager.getInstance(getApplicationContext()).setBitmap(crop(src, w, h));
						result = RESULT_OK;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				final int r = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(r);
						finish();
					}
				});
			}
		}).start();
	}

	private static Bitmap crop(Bitmap src, int w, int h) {
		int bw = src.getWidth(), bh = src.getHeight(), cw = bw, ch = bh;
		if ((long) bw * h > (long) bh * w)
			cw = (int) ((long) bh * w / h);
		else
			ch = (int) ((long) bw * h / w);
		return Bitmap.createScaledBitmap(Bitmap.createBitmap(src, (bw - cw) / 2, (bh - ch) / 2, cw, ch), w, h, true);
	}
}
