/*
 * A circle filled through a bitmap shader is drawn into a new square bitmap whose side is the
 * source's shorter side, and the source is then recycled. key includes the margin, so Picasso
 * caches each margin separately.
 */
package com.evdavex.smugchat.ui.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that cuts the picture to a circle: the centre square of the source, with
 * a transparent margin of the given width (in pixels) around the circle.
 */
public class PortholeTransformation implements Transformation {

	private final int margin;

	public PortholeTransformation(int margin) {
		this.margin = margin;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		final int size = Math.min(source.getWidth(), source.getHeight());

		// The shader is shifted so the centre of the source lands in the centre of the square.
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix shift = new Matrix();
		// For example, a 300x200 source gives a size of 200 and a shift of (-50, 0), so source
		// columns 50 to 249 fill the square.
		shift.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(shift);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);

		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		float r = size / 2f;
		// The radius is clamped at 0. A margin of half the size or more therefore draws nothing
		// and leaves a fully transparent bitmap.
		canvas.drawCircle(r, r, Math.max(r - margin, 0), paint);

		if (source != output) {
			source.recycle();
		}
		return output;
	}

	@Override
	public String key() {
		return "porthole(margin=" + margin + ")";
	}
}
