// Stand-in for the PhotoView library's PhotoViewAttacher (uk.co.senab.photoview); not the real library.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Adds pinch zoom and photo taps to an ImageView. The view runs in ScaleType.MATRIX; its matrix is
 * a base matrix (the drawable placed as the chosen scale type would place it) followed by the
 * user's zoom, kept between MIN_SCALE and MAX_SCALE and clamped so the image never leaves a gap
 * it could fill.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	public interface OnPhotoTapListener {
		/** x and y are the tap's place on the displayed image, 0..1 from its left and top. */
		void onPhotoTap(View view, float x, float y);
	}

	public interface OnMatrixChangedListener {
		void onMatrixChanged(RectF rect);
	}

	private static final float MIN_SCALE = 1f, MAX_SCALE = 3f;
	private final ImageView imageView;
	private final Matrix base = new Matrix(), zoom = new Matrix(), draw = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector tapDetector;
	private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
	private OnPhotoTapListener tapListener;

	public PhotoViewAttacher(ImageView view) {
		imageView = view;
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setOnTouchListener(this);
		view.addOnLayoutChangeListener(this);
		scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				float[] v = new float[9];
				zoom.getValues(v);
				float s = v[Matrix.MSCALE_X];
				float f = Math.max(MIN_SCALE, Math.min(MAX_SCALE, s * d.getScaleFactor())) / s;
				zoom.postScale(f, f, d.getFocusX() - imageView.getPaddingLeft(), d.getFocusY() - imageView.getPaddingTop());
				apply();
				return true;
			}
		});
		tapDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				RectF r = displayRect();
				float x = e.getX() - imageView.getPaddingLeft(), y = e.getY() - imageView.getPaddingTop();
				if (tapListener != null && r != null && r.contains(x, y))
					tapListener.onPhotoTap(imageView, (x - r.left) / r.width(), (y - r.top) / r.height());
				return true;
			}
		});
		apply();
	}

	/** The scale type the image is first placed with: CENTER_CROP fills the view, any other fits inside it. */
	public void setScaleType(ImageView.ScaleType type) {
		scaleType = type;
		apply();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		tapListener = listener;
	}

	/** Detaches from the view. */
	public void cleanup() {
		imageView.setOnTouchListener(null);
		imageView.removeOnLayoutChangeListener(this);
		tapListener = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		tapDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
		if (r - l != or - ol || b - t != ob - ot) apply();
	}

	private float viewWidth() {
		return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
	}

	private float viewHeight() {
		return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
	}

	/** The drawable's bounds after the current matrix, in the view's content area; null without a drawable. */
	private RectF displayRect() {
		Drawable d = imageView.getDrawable();
		if (d == null) return null;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		displayMatrix().mapRect(r);
		return r;
	}

	/** Recomputes the base matrix, keeps the zoomed image in bounds and sets the view's matrix. */
	private void apply() {
		Drawable d = imageView.getDrawable();
		float vw = viewWidth(), vh = viewHeight();
		if (d == null || vw <= 0 || vh <= 0) return;
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		float s = scaleType == ImageView.ScaleType.CENTER_CROP ? Math.max(vw / dw, vh / dh) : Math.min(vw / dw, vh / dh);
		base.setScale(s, s);
		base.postTranslate((vw - dw * s) / 2, (vh - dh * s) / 2);
		RectF r = displayRect();
		zoom.postTranslate(fit(r.left, r.right, vw), fit(r.top, r.bottom, vh));
		imageView.setImageMatrix(displayMatrix());
	}

	private Matrix displayMatrix() {
		draw.set(base);
		draw.postConcat(zoom);
		return draw;
	}

	/** The shift that centres a side smaller than the view, or closes a gap at either edge of a larger one. */
	private static float fit(float lo, float hi, float size) {
		if (hi - lo <= size) return (size - (hi - lo)) / 2 - lo;
		if (lo > 0) return -lo;
		return hi < size ? size - hi : 0;
	}
}
