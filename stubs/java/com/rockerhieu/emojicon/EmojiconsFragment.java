/*
 * Stand-in for the emojicon library's EmojiconsFragment: a grid of emoji and a backspace button,
 * reporting taps to the hosting activity, and the helpers that apply them to an EditText.
 */
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconsFragment extends Fragment {

	/** Implemented by the activity hosting this fragment; told of each backspace tap. */
	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	/**
	 * One fixed set in a single grid, unlike the library's fragment, which pages emoji by category
	 * and keeps recent ones.
	 */
	private static final int[] CODE_POINTS = {
		0x1F600, 0x1F602, 0x1F603, 0x1F609, 0x1F60A, 0x1F60D, 0x1F618,
		0x1F61C, 0x1F60E, 0x1F610, 0x1F614, 0x1F622, 0x1F62D, 0x1F621,
		0x1F631, 0x1F634, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x1F44B,
		0x2764, 0x1F494, 0x1F389, 0x1F525, 0x2B50, 0x1F381, 0x1F382
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		// The panel the fragment is put in is a row: the keyboard fills it, so its grid spans its width.
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Button backspace = new Button(getActivity());
		backspace.setText("\u232B");
		// Each click sends a single backspace; the library's button repeats while it is held.
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof OnEmojiconBackspaceClickedListener) {
					((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
				}
			}
		});
		LinearLayout.LayoutParams backspaceParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		backspaceParams.gravity = Gravity.END;
		root.addView(backspace, backspaceParams);

		Emojicon[] emojicons = new Emojicon[CODE_POINTS.length];
		for (int i = 0; i < CODE_POINTS.length; i++) {
			emojicons[i] = new Emojicon(CODE_POINTS[i]);
		}
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(7);
		grid.setAdapter(new ArrayAdapter<Emojicon>(getActivity(), 0, emojicons) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView cell = convertView != null ? (TextView) convertView : new TextView(getContext());
				cell.setText(getItem(position).getEmoji());
				cell.setTextSize(28);
				cell.setGravity(Gravity.CENTER);
				return cell;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (getActivity() instanceof EmojiconGridFragment.OnEmojiconClickedListener) {
					((EmojiconGridFragment.OnEmojiconClickedListener) getActivity())
							.onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
				}
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return root;
	}

	/** Puts the emoji in place of the selection, or at the cursor when nothing is selected. */
	public static void input(EditText editText, Emojicon emojicon) {
		// With no cursor (a negative start), this stub inserts at 0 where the library appends at
		// the end; a null argument throws here, while the library returns.
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
	}

	/** Deletes as the keyboard's delete key does. */
	public static void backspace(EditText editText) {
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
	}
}
