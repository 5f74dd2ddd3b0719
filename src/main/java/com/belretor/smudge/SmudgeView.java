package com.belretor.smudge;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.evdavex.smugchat.ui.activity.DoodleActivity;

/**
 * Smudge view. Contains renderer and marries all parts of smudge lib together.
 */
public class SmudgeView extends GLSurfaceView {
	
	private static final String tag = "SmudgeView";
	private DoodleActivity parent;
	// Smudge radius in px
	private float radius = 300;
	// Smudging surface
	private SmudgeSurface surface;
	// Drawer to surface
	private SmudgeRenderer renderer;
	// Smudging history
	private SmudgeHistory history;
	// Current active touches coordinates 
	private final SparseArray<PointF> touchKeyToPoint = new SparseArray<PointF>();

	public SmudgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SmudgeView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means ES 2.0.
		// The view is still set up when this check fails; only an error is logged.
		boolean supportsEs2 = info.reqGlEsVersion >= 0x20000;
		
		if (!supportsEs2) {
			Log.e(tag, "OpenGL ES2 is not supported");
		}
		
		// Must run before setRenderer, which GLSurfaceView requires.
		setEGLContextClientVersion(2);
		
		surface = new SmudgeSurface();
		history = new SmudgeHistory(surface);
		renderer = new SmudgeRenderer(context, surface);
		setRenderer(renderer);
		// Redraws every frame whether or not the surface is dirty.
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}
	
	/**
	 * Sets image to draw
	 * @param image
	 */
	public void setImage(Bitmap image) {
		renderer.setImage(image);
	}
	
	/**
	 * Sets smudge radius in px
	 * @param radius
	 */
	public void setRadius(float radius) {
		this.radius = radius;
	}
	
	/**
	 * Gets smudge radius in px
	 * @return
	 */
	public float getRadius() {
		return radius;
	}
	
	/**
	 * Gets smudging history, used for undo\redo actions
	 * @return
	 */
	public SmudgeHistory getHistory() {
		return history;
	}
	
	/**
	 * Sets a listener that will be notified when image is baked
	 * @param listener
	 */
	public void setBitmapBakeListener(SmudgeBitmapBakeListener listener) {
		renderer.setBitmapBakeListener(listener);
	}
	
	public void setParent(DoodleActivity listener) {
		parent = listener;
	}
	/**
	 * Performs image baking
	 */
	public void bakeImage() {
		renderer.bakeImage();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		renderer.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		renderer.onResume();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		PointF from, to;
		PointF toPt;
		
		int action = event.getActionMasked();
		// This index is meaningful only for down and up events. For ACTION_MOVE the loop reads
		// every pointer itself.
		int index = event.getActionIndex();
		int key = event.getPointerId(index);
		
		switch(action) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				// Every finger down, including an extra pointer, records an undo snapshot before
				// any smudging from that touch.
				history.makeSnapshot();
				toPt = getTouchOnSurface(event, index);
				touchKeyToPoint.put(key, toPt);
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:	
			case MotionEvent.ACTION_CANCEL:
				touchKeyToPoint.remove(key);	
				if (parent != null) {
					parent.refresher();
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				for(int i = 0; i < event.getPointerCount(); i++) {
					key = event.getPointerId(i);
					to = getTouchOnSurface(event, i);
					from = touchKeyToPoint.get(key);
					surface.smudge(from, to, radius);
					// Stores the new point so the next move smudges from here, giving a continuous
					// stroke.
					touchKeyToPoint.put(key, to);
				}
							
				
				break;
		}

		// Consumes every event so the rest of the gesture keeps arriving here.
		return true;
	}
	
	/**
	 * Converts screen point coordinates to surface coordinates
	 * @param event Touch event
	 * @param index Index of touch on screen
	 * @return
	 */
	private PointF getTouchOnSurface(MotionEvent event, int index) {
		
		float x = event.getX(index);
		float y = event.getY(index);
		
		// original point: top left
		// surface point: bottom left
		y = getHeight() - y;
		
		return new PointF(x, y);
	}

	/**
	 * Passes the grid size on to the renderer
	 * */
	public void setGridSize(int length) {
		renderer.setGridSize(length);
	}

	
}
