/*
 * A DatePickerDialog is built with this fragment as its listener, and the picked date is relayed
 * to the target fragment only if that fragment implements the same listener. With no target, or a
 * target that does not listen, the date is dropped.
 */
package com.evdavex.smugchat.ui.frag;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog, opened on today's date. The date picked goes to the target fragment (set
 * with setTargetFragment) when it listens for dates; the month is 0-based, as in Calendar.
 */
public class DateDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Calendar.getInstance gives today in the device's default time zone and locale.
		final Calendar today = Calendar.getInstance();
		return new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR),
				today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (getTargetFragment() instanceof DatePickerDialog.OnDateSetListener) {
			((DatePickerDialog.OnDateSetListener) getTargetFragment()).onDateSet(view, year, monthOfYear, dayOfMonth);
		}
	}
}
