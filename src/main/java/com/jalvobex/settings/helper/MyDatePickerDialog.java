/*
 * A DatePickerDialog that remembers a title and puts it back after every date change, so the
 * dialog heading does not follow the picked date.
 */
package com.jalvobex.settings.helper;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * A DatePickerDialog whose title, once set with setPermanentTitle, stays when the date changes.
 */
public class MyDatePickerDialog extends DatePickerDialog {

	private CharSequence title;

	public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
		super(context, listener, year, month, dayOfMonth);
	}

	public void setPermanentTitle(CharSequence title) {
		this.title = title;
		setTitle(title);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
		super.onDateChanged(view, year, month, dayOfMonth);
		// Runs after super, so any title the base class sets for the new date is overwritten.
		// Before setPermanentTitle is called, the base behaviour stays.
		if (title != null)
			setTitle(title);
	}
}
