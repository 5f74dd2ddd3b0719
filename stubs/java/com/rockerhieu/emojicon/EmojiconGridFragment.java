/*
 * Stand-in for the emojicon library's EmojiconGridFragment: here only the listener it declares;
 * EmojiconsFragment shows the grid itself.
 */
package com.rockerhieu.emojicon;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridFragment {

	/** Implemented by the activity hosting EmojiconsFragment; told of each tapped emoji. */
	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}
}
