package com.belretor.smudge;

import android.graphics.Bitmap;

/**
 * Gets notified when smudged image is baked into a bitmap
 */
public interface SmudgeBitmapBakeListener {

	/**
	 * Called on the renderer's thread with the baked image
	 * @param bitmap
	 */
	void bitmapBaked(Bitmap bitmap);
}
