package com.jalvobex.colorpiker.calendarstock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A round colour swatch, with a check mark when it is the selected colour.
 */
public class ColorPickerSwatch extends View {

	public interface OnColorSelectedListener {
		/** color is the swatch colour, value what is sent to the server for it. */
		void onColorSelected(int color, String value);

		void onCancel();
	}

	private final int mColor;
	private final boolean mChecked;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mCheck = new Path();

	public ColorPickerSwatch(Context context, int color, boolean checked) {
		super(context);
		mColor = color;
		mChecked = checked;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float x = getWidth() / 2f, y = getHeight() / 2f, r = Math.min(x, y);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mColor);
		canvas.drawCircle(x, y, r, mPaint);
		if (mChecked) {
			// Dark mark on light colours, white on dark ones.
			boolean light = Color.red(mColor) * 299 + Color.green(mColor) * 587 + Color.blue(mColor) * 114 > 186000;
			mPaint.setColor(light ? Color.BLACK : Color.WHITE);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(r / 6);
			mCheck.reset();
			mCheck.moveTo(x - r * 0.4f, y);
			mCheck.lineTo(x - r * 0.1f, y + r * 0.3f);
			mCheck.lineTo(x + r * 0.45f, y - r * 0.3f);
			canvas.drawPath(mCheck, mPaint);
		}
	}
}
