/*
 * The picture's placement is kept in one Matrix, applied with the MATRIX scale type. fitImage
 * resets it whenever the drawable or the view size changes. A pinch scales it about the focus, a
 * one-finger move translates it, and keepInside corrects it after each change. zoom follows the
 * scale relative to the fitted size and gates both panning and canScrollHorizontally.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the media gallery: the picture starts fitted in the view, a pinch zooms it (up to
 * MAX_ZOOM times the fitted size) around the fingers, and a drag pans a zoomed picture within its
 * edges. While zoomed with room left to pan, the view tells an enclosing pager it can scroll, so a
 * drag pans the picture rather than turning the page.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	/**
	 * This is a scratch array for reading the matrix's scale and translation, shared by keepInside
	 * and canScrollHorizontally.
	 */
	private final float[] values = new float[9];
	private final ScaleGestureDetector scaleDetector;

	/**
	 * Zoom relative to the fitted picture: 1 is fitted.
	 */
	private float zoom = 1f;
	private float lastX;
	private float lastY;
	/**
	 * It is true from a one-finger down until up, cancel or a second finger going down.
	 */
	private boolean dragging;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// The cumulative zoom is clamped first, and the step is then recomputed from it.
				// For example, zoom 3.5 with a factor of 1.5 gives newZoom 4, so the step applied
				// is 4/3.5, about 1.14, and the zoom never passes MAX_ZOOM or drops below the fit.
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
				factor = newZoom / zoom;
				zoom = newZoom;
				// Scaling about the focus keeps the point between the fingers where it is on
				// screen.
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scales the picture to fit the view and centres it, as FIT_CENTER would, and resets the zoom.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		// The detector is null while the super constructor sets an image from the attributes.
		if (d == null || scaleDetector == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// The smaller ratio fits both sides. For example, a view of 1080x1920 and a picture of
		// 2000x1000 give min(0.54, 1.92) = 0.54, so the picture becomes 1080x540 and is moved down
		// by (1920-540)/2 = 690.
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2f,
				(getHeight() - d.getIntrinsicHeight() * scale) / 2f);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	/**
	 * Moves the picture back so it leaves no gap at an edge it covers, and centres it on an axis
	 * where it is smaller than the view.
	 */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		matrix.getValues(values);
		float width = d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		float height = d.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
		matrix.postTranslate(correction(values[Matrix.MTRANS_X], width, getWidth()),
				correction(values[Matrix.MTRANS_Y], height, getHeight()));
	}

	private static float correction(float trans, float content, float view) {
		if (content <= view) {
			// When the picture is smaller than the view, it is centred. For example, view 100,
			// content 60 and trans 5 give (100-60)/2 - 5 = 15.
			return (view - content) / 2f - trans;
		}
		if (trans > 0) {
			return -trans;
		}
		// A gap at the far edge is closed. For example, view 100, content 150 and trans -80 leave
		// the right edge at 70, so the picture shifts by 30.
		if (trans + content < view) {
			return view - (trans + content);
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to the detector first so it sees the whole pinch, including the downs
		// that the switch below also handles.
		scaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				dragging = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger starts a pinch, and the pan waits until the next down.
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A pan happens only above the fitted zoom and not during a pinch. lastX and lastY
				// are updated anyway, so a later pan starts from where the finger is now.
				if (dragging && !scaleDetector.isInProgress() && zoom > 1f) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepInside();
					setImageMatrix(matrix);
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		// Consuming every event, including down, is what keeps the rest of the gesture coming to
		// this view.
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		Drawable d = getDrawable();
		if (d == null || zoom <= 1f) {
			return false;
		}
		// The 1 px slack on each side hides rounding left by keepInside, so a picture aligned to
		// an edge reports no room in that direction.
		matrix.getValues(values);
		float trans = values[Matrix.MTRANS_X];
		float width = d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		// A negative direction asks about content to the left, which shows by panning right.
		return direction < 0 ? trans < -1f : trans + width > getWidth() + 1f;
	}
}
