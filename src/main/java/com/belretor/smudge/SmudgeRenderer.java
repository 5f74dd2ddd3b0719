/*
 * Draws a bitmap as a texture over a triangle mesh whose corners are the SmudgeSurface particles,
 * so moving particles warps the image. The UI-thread setters only raise flags under the object
 * lock. onDrawFrame copies and clears those flags in one synchronized block, then on the GL thread
 * uploads the texture, sets the grid up again when the image, grid size or fitted frame changes,
 * refills and draws the mesh, and bakes the result for the listener on request. GL calls happen
 * only in the GLSurfaceView callbacks, and drawing needs the program and texture from
 * onSurfaceCreated and the view size from onSurfaceChanged.
 */
package com.belretor.smudge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the image as a texture stretched over the particle grid of the surface, and bakes the
 * drawn result into a bitmap.
 */
public class SmudgeRenderer implements GLSurfaceView.Renderer {

	private static final String tag = "SmudgeRenderer";
	
	/**
	 * Proposed distance between grid particles in px
	 */
	private static final int DEFAULT_GRID_SIZE = 20;
	
	/**
	 * Floats per vertex: position x, y and texture coordinates s, t
	 */
	private static final int VERTEX_FLOATS = 4;
	
	/**
	 * Positions arrive already in clip space, computed per vertex in putVertex, so the shader
	 * needs no matrix.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec2 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"	vTexCoord = aTexCoord;\n" +
			"	gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
			"}\n";
	
	/**
	 * Outputs the texel under each fragment as it is, with no lighting or blending.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D uTexture;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"	gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
			"}\n";
	
	/**
	 * Shared with SmudgeHistory, which writes particle positions into it and marks it dirty.
	 */
	private final SmudgeSurface surface;
	private SmudgeBitmapBakeListener bakeListener;
	
	// Fields below up to viewWidth are set from the UI thread and read by the GL thread under lock
	private Bitmap image;
	// Image has to be loaded into the texture
	private boolean textureInvalid;
	// Grid has to be set up anew (new image or grid size)
	private boolean gridReset;
	// Grid frame has to be checked against the view size
	private boolean frameCheck;
	/**
	 * Set by bakeImage and cleared by the first draw that can run.
	 */
	private boolean bakeRequested;
	private int gridSize = DEFAULT_GRID_SIZE;
	
	/**
	 * Written in onSurfaceChanged and read by the draw methods, all on the GL thread.
	 */
	private int viewWidth, viewHeight;
	/**
	 * Ids in the current GL context; onSurfaceCreated makes them anew for every new context.
	 */
	private int program, texture;
	private int positionHandle, texCoordHandle, textureHandle;
	// Two triangles per grid cell
	private FloatBuffer vertices;
	
	public SmudgeRenderer(Context context, SmudgeSurface surface) {
		this.surface = surface;
	}
	
	/**
	 * Sets image to draw; it is put on a fresh grid
	 * @param image
	 */
	public synchronized void setImage(Bitmap image) {
		this.image = image;
		textureInvalid = true;
		gridReset = true;
	}
	
	public synchronized void setBitmapBakeListener(SmudgeBitmapBakeListener listener) {
		bakeListener = listener;
	}
	
	/**
	 * Asks for the image to be baked on the next draw; the listener gets the result
	 */
	public synchronized void bakeImage() {
		bakeRequested = true;
	}
	
	/**
	 * Nothing to release here: GLSurfaceView drops the EGL context with the program and texture on
	 * pause, and onSurfaceCreated makes them again.
	 */
	public void onPause() {
	}
	
	/**
	 * Loads the image into the texture again on the next draw, in case the context was kept
	 */
	public synchronized void onResume() {
		textureInvalid = true;
	}
	
	/**
	 * Sets proposed distance between grid particles in px; the grid is set up anew
	 * @param length
	 */
	public synchronized void setGridSize(int length) {
		gridSize = length;
		gridReset = true;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// White shows around the fitted frame and while no image is set.
		GLES20.glClearColor(1f, 1f, 1f, 1f);
		program = createProgram();
		positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
		textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
		
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		texture = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// Linear filtering without mipmaps and clamping let the image be of any size
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		
		synchronized (this) {
			// A new context holds an empty texture, so the image must be uploaded again even when
			// nothing else changed.
			textureInvalid = true;
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		viewWidth = width;
		viewHeight = height;
		synchronized (this) {
			// A resized or rotated view may need a new frame; onDrawFrame decides whether the grid
			// has to change.
			frameCheck = true;
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Cleared before the early return, so a view with nothing to draw shows the clear colour.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		
		Bitmap drawImage;
		boolean upload, reset, check, bake;
		SmudgeBitmapBakeListener listener;
		int proposedStep;
		synchronized (this) {
			// Returning here leaves every flag set, so an image given before the view has a size
			// is uploaded and gridded by the first draw that can run.
			if (image == null || viewWidth == 0 || viewHeight == 0) {
				return;
			}
			drawImage = image;
			upload = textureInvalid;
			reset = gridReset;
			check = frameCheck;
			bake = bakeRequested;
			listener = bakeListener;
			proposedStep = gridSize;
			// Clearing in the same block as the copy means a request made during this draw is kept
			// for the next frame instead of being lost.
			textureInvalid = gridReset = frameCheck = bakeRequested = false;
		}
		
		if (upload) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			// Uploads the reference copied under the lock, so an image swapped in during this draw
			// waits for the next frame.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, drawImage, 0);
		}
		
		if (reset || check) {
			RectF frame = fitFrame(drawImage);
			// A new view size keeps the smudging when the frame stays the same
			if (reset || surface.isFrameChanged(frame)) {
				surface.setup(frame, proposedStep);
				surface.markProcessed();
				// A grid of c columns and r rows has (c-1)*(r-1) cells; e.g. 11 by 9 gives 80
				// cells, 480 vertices, 1920 floats and 7680 bytes.
				int cells = (surface.getColumns() - 1)*(surface.getRows() - 1);
				vertices = ByteBuffer.allocateDirect(cells*6*VERTEX_FLOATS*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			}
		}
		
		// Refilled on every frame because particles may have moved; this needs vertices to have
		// been allocated by an earlier grid setup.
		int count = fillVertices();
		
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(textureHandle, 0);
		// fillVertices leaves the position at the end, and the pointer call starts at the buffer's
		// current position, so position 0 gives x, y and position 2 gives s, t of the same vertex,
		// both with a 16-byte stride.
		vertices.position(0);
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, VERTEX_FLOATS*4, vertices);
		GLES20.glEnableVertexAttribArray(positionHandle);
		vertices.position(2);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, VERTEX_FLOATS*4, vertices);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
		
		if (bake) {
			// An unchanged image needs no reading back
			Bitmap baked = surface.isDirty() ? readFrame() : drawImage.copy(Bitmap.Config.ARGB_8888, true);
			surface.markProcessed();
			if (listener != null) {
				// Runs on the GL thread, so a listener has to move any view work to the UI thread.
				listener.bitmapBaked(baked);
			}
		}
	}
	
	/**
	 * Gets the largest frame of the image's aspect ratio centered in the view, in surface
	 * coordinates (origin at bottom left, so the frame's top is its lower edge)
	 * @param image
	 * @return
	 */
	private RectF fitFrame(Bitmap image) {
		// Example: a 1080 by 1920 view and a 400 by 300 image give scale min(2.7, 6.4) = 2.7, a
		// 1080 by 810 frame, left 0 and bottom 555, so the rect is (0, 555, 1080, 1365).
		float scale = Math.min(viewWidth/(float)image.getWidth(), viewHeight/(float)image.getHeight());
		float width = image.getWidth()*scale;
		float height = image.getHeight()*scale;
		float left = (viewWidth - width)/2;
		float bottom = (viewHeight - height)/2;
		return new RectF(left, bottom, left + width, bottom + height);
	}
	
	/**
	 * Fills vertex buffer with two triangles per grid cell. Positions come from the particles,
	 * texture coordinates from the particles' places in the grid.
	 * @return amount of vertices
	 */
	private int fillVertices() {
		int columns = surface.getColumns();
		int rows = surface.getRows();
		vertices.clear();
		// Cell (x, y) becomes triangles (x,y)-(x+1,y)-(x,y+1) and (x+1,y)-(x+1,y+1)-(x,y+1), split
		// along the diagonal from its bottom right to its top left.
		for(int y = 0; y < rows - 1; y++) {
			for(int x = 0; x < columns - 1; x++) {
				putVertex(x, y);
				putVertex(x + 1, y);
				putVertex(x, y + 1);
				putVertex(x + 1, y);
				putVertex(x + 1, y + 1);
				putVertex(x, y + 1);
			}
		}
		// Four floats per vertex, so 1920 written floats mean 480 vertices.
		return vertices.position()/VERTEX_FLOATS;
	}
	
	private void putVertex(int x, int y) {
		Particle p = surface.getParticle(x, y);
		// Maps pixels to the clip range -1..1; e.g. x = 540 in a 1080 wide view gives 0.
		vertices.put(p.x/viewWidth*2f - 1f);
		vertices.put(p.y/viewHeight*2f - 1f);
		// Texture coordinates come from the grid index, not the moved position, which makes the
		// image follow the particles; column 0 has s = 0 and the last column s = 1.
		vertices.put(x/(float)(surface.getColumns() - 1));
		// Grid row 0 is the bottom of the image, bitmap row 0 (texture t = 0) its top
		vertices.put(1f - y/(float)(surface.getRows() - 1));
	}
	
	/**
	 * Reads the drawn frame back into a bitmap
	 * @return
	 */
	private Bitmap readFrame() {
		RectF frame = surface.getFrame();
		// frame.top is the frame's lower edge, and glReadPixels also counts rows from the bottom
		// of the window.
		int left = Math.round(frame.left);
		int bottom = Math.round(frame.top);
		// Clamped so that rounding up cannot read past the view edge, e.g. left 0 and width 1080.4
		// in a 1080 wide view give 1080.
		int width = Math.min(Math.round(frame.width()), viewWidth - left);
		int height = Math.min(Math.round(frame.height()), viewHeight - bottom);
		
		// Four bytes per pixel in RGBA order, which is the byte layout ARGB_8888 uses in memory,
		// so copyPixelsFromBuffer takes the rows as they are.
		ByteBuffer pixels = ByteBuffer.allocateDirect(width*height*4).order(ByteOrder.nativeOrder());
		GLES20.glReadPixels(left, bottom, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		
		// GL rows go bottom up, bitmap rows top down
		int rowLength = width*4;
		byte[] flipped = new byte[rowLength*height];
		for(int row = 0; row < height; row++) {
			// Bitmap row 0 takes GL row height-1; e.g. with height 3, GL rows 2, 1 and 0 are
			// copied in that order.
			pixels.position((height - 1 - row)*rowLength);
			pixels.get(flipped, row*rowLength, rowLength);
		}
		
		Bitmap baked = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		baked.copyPixelsFromBuffer(ByteBuffer.wrap(flipped));
		return baked;
	}
	
	private int createProgram() {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// A failed link, like a failed compile below, is only logged; the id is returned either
		// way.
		if (status[0] == 0) {
			Log.e(tag, "Program link failed: " + GLES20.glGetProgramInfoLog(program));
		}
		return program;
	}
	
	private int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(tag, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
}
