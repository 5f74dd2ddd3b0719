/*
 * Holds an editable invite message and supplies a default text when the field is left empty. The
 * inner adapter builds rows from the options_row layout, each row having a label and a checkbox.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavex.smugchat.R;

public class InviteOptions extends LinearLayout {

	private ListView listView;

	private EditText ed;

	private TextView tv;

	private int option = 0;
	private InviteOptionAdapter adapter;

	public InviteOptions(Context ctx) {
		super(ctx, null);
		LayoutInflater.from(ctx).inflate(R.layout.invite_options, this);
		ed = (EditText) findViewById(R.id.invite_message);
		tv = (TextView) findViewById(R.id.invite_aboutsms);
	}

	public void setInviteMessage(String invite) {
		ed.setText(invite);
	}

	public String getInviteMessage() {
		// Returns the typed text, or the GET_SMUG string when the text is null or empty; text made
		// only of spaces is returned as typed.
		return (ed.getText()==null)||ed.getText().toString().isEmpty()? getResources().getString(R.string.GET_SMUG):ed.getText().toString();
	}

	public int getOption() {
		return option;
	}

	private class InviteOptionAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] options;
		private CheckBox button;

		InviteOptionAdapter(Context context, String[] options) {
			super(context, R.layout.options_row, options);
			this.context = context;
			this.options = options;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater =
				(LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView;
			rowView = inflater.inflate(R.layout.options_row, parent, false);

			TextView option = (TextView) rowView.findViewById(R.id.optionText);
			// button holds only the checkbox of the most recently built row, so getChecked reports
			// that row's state.
			button = (CheckBox) rowView.findViewById(R.id.optionButton);

			if (position == 0)
				option.setText(options[0]);
			else
				option.setText(options[1]);

				return rowView;
		}

		public boolean getChecked() {
			return button.isChecked();
		}
	}
}
