/*
 * Stand-in for the emojicon library's EmojiconEditText: an EditText; emoji are ordinary Unicode
 * text and are drawn by the system font.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

	public EmojiconEditText(Context context, AttributeSet attrs) {
		// Ignores the library's emojicon size attributes.
		super(context, attrs);
	}
}
