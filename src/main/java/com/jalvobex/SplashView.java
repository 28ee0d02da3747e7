package com.jalvobex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The splash picture (header_picture in activity_splash), drawn centre-cropped over the whole view.
 */
public class SplashView extends View {

	private Bitmap mBitmap;
	private final Rect mSrc = new Rect();
	private final Rect mDst = new Rect();
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * May be called from any thread: the picture is taken over on the UI thread.
	 */
	public void setResource(final Bitmap bmp) {
		post(new Runnable() {
			@Override
			public void run() {
				mBitmap = bmp;
				invalidate();
			}
		});
	}

	/**
	 * Public so SplashScreen can let go of the picture when it moves on.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mBitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int vw = getWidth(), vh = getHeight();
		if (mBitmap == null || vw == 0 || vh == 0)
			return;
		int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
		// The largest middle part of the picture that has the view's proportions.
		if ((long) bw * vh > (long) bh * vw) {
			int w = (int) ((long) bh * vw / vh);
			mSrc.set((bw - w) / 2, 0, (bw + w) / 2, bh);
		} else {
			int h = (int) ((long) bw * vh / vw);
			mSrc.set(0, (bh - h) / 2, bw, (bh + h) / 2);
		}
		mDst.set(0, 0, vw, vh);
		canvas.drawBitmap(mBitmap, mSrc, mDst, mPaint);
	}
}
