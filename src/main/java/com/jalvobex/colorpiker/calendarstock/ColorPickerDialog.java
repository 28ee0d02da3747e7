/*
 * Builds a colour picker dialog from its arguments bundle. newInstance stores the title, the
 * parallel colour and value arrays, the selected colour, the column count and the size.
 * onCreateDialog lays out swatches from these in a scrolling grid. The listener is a plain field
 * outside the arguments, so it is set through setOnColorSelectedListener after creation and is not
 * kept when the framework recreates the fragment.
 */
package com.jalvobex.colorpiker.calendarstock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ScrollView;

/**
 * A titled grid of colour swatches. A tap reports the colour and its value and closes the dialog;
 * cancelling it reports onCancel.
 */
public class ColorPickerDialog extends DialogFragment {

	/**
	 * SIZE_LARGE gives 64dp swatches with 8dp margins. Any other size, SIZE_SMALL included, gives
	 * 48dp and 4dp.
	 */
	public static final int SIZE_LARGE = 1;
	public static final int SIZE_SMALL = 2;
	private ColorPickerSwatch.OnColorSelectedListener mListener;

	public static ColorPickerDialog newInstance(int titleResId, int[] colors, String[] values,
			int selectedColor, int columns, int size) {
		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle args = new Bundle();
		args.putInt("title", titleResId);
		args.putIntArray("colors", colors);
		args.putStringArray("values", values);
		args.putInt("selected", selectedColor);
		args.putInt("columns", columns);
		args.putInt("size", size);
		dialog.setArguments(args);
		return dialog;
	}

	public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Activity act = getActivity();
		int[] colors = args.getIntArray("colors");
		String[] values = args.getStringArray("values");
		float dp = getResources().getDisplayMetrics().density;
		// At density 2 with SIZE_LARGE, each swatch is 128px square with 16px margins.
		int side = (int) ((args.getInt("size") == SIZE_LARGE ? 64 : 48) * dp);
		int margin = (int) ((args.getInt("size") == SIZE_LARGE ? 8 : 4) * dp);
		GridLayout grid = new GridLayout(act);
		grid.setColumnCount(args.getInt("columns"));
		for (int i = 0; i < colors.length; i++) {
			final int color = colors[i];
			// values needs at least as many entries as colors, or this index throws.
			final String value = values[i];
			// The check mark appears when the colour equals "selected" exactly, so duplicate
			// colours all show it.
			ColorPickerSwatch swatch = new ColorPickerSwatch(act, color, color == args.getInt("selected"));
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is optional. dismiss closes the dialog without going through
					// onCancel.
					if (mListener != null)
						mListener.onColorSelected(color, value);
					dismiss();
				}
			});
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
			lp.width = side;
			lp.height = side;
			lp.setMargins(margin, margin, margin, margin);
			grid.addView(swatch, lp);
		}
		ScrollView scroll = new ScrollView(act);
		// Vertical padding is twice the swatch margin.
		scroll.setPadding(0, margin * 2, 0, margin * 2);
		scroll.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		return new AlertDialog.Builder(act).setTitle(args.getInt("title")).setView(scroll).create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Reached only when the dialog is cancelled, not after a swatch tap dismisses it.
		if (mListener != null)
			mListener.onCancel();
	}
}
