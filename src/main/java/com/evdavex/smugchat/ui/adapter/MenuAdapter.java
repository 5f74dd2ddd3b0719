/*
 * The superclass inflates the platform's select_dialog_item row and writes the label into text1.
 * getView then adds the icon at the same position to the left of that text.
 */
package com.evdavex.smugchat.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of a dialog menu: each label with its icon on the left. labels and icons are matched by
 * position, so they must be the same length.
 */
public class MenuAdapter extends ArrayAdapter<String> {

	private final Integer[] icons;

	public MenuAdapter(Context context, String[] labels, Integer[] icons) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, labels);
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		TextView label = (TextView) v.findViewById(android.R.id.text1);
		// The icon is a drawable resource id. The superclass may reuse a converted row, so the
		// icon is set on every call rather than only when a row is created.
		label.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
		// This converts 12 dip to pixels for the current display, for example 24 px at density 2.
		label.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getContext().getResources().getDisplayMetrics()));
		return v;
	}
}
