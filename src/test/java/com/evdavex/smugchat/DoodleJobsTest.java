package com.evdavex.smugchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.view.menu.ActionMenuItemView;

import com.belretor.smudge.Particle;
import com.belretor.smudge.SmudgeHistory;
import com.belretor.smudge.SmudgeSurface;
import com.evdavex.smugchat.ui.activity.DoodleActivity;
import com.evdavex.smugchat.ui.activity.MediaPreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawing on a picture before it is sent, and the smudge rules that run without OpenGL (the
 * renderer that draws the picture through the particle grid and bakes it back needs a GL context,
 * which Robolectric has not: smudging on the screen can't run here, and the renderer's bake is
 * played by the test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DoodleJobsTest {
	/** The media jobs' user: her thread with Bob, the camera button's picker and what Bob gets. */
	private final MediaJobsTest media = new MediaJobsTest();
	private final Device device = media.device;

	private static final int WIDTH = 600, HEIGHT = 400;

	@Before
	public void setUp() {
		Gallery.install();
	}

	@After
	public void tearDown() {
		device.shutdown();
	}

	/**
	 * Ann doodles on a picked picture: a red stroke, a yellow one, a green one taken back; Bob
	 * gets the picture with the red and yellow strokes on it, and nothing where the green one was.
	 */
	@Test
	public void aDoodledPictureIsSent() throws Exception {
		Gallery.add(device.app, Gallery.picture("beach.jpg", WIDTH, HEIGHT, Color.BLUE, 0), "Camera", 100, "image/jpeg");
		media.openThread();
		media.tapCamera("Choose pictures");
		media.pick("Camera", "beach.jpg");

		tapButton("Doodle");
		assertEquals(DoodleActivity.class, device.current().getClass());
		View canvas = device.current().findViewById(R.id.doodle_doodle);
		device.await(() -> near(Color.BLUE, shown(canvas, 0.5f, 0.5f)));
		stroke(canvas, 0.5f);
		device.current().findViewById(R.id.doodle_yellow).performClick();
		stroke(canvas, 0.75f);
		device.current().findViewById(R.id.doodle_green).performClick();
		stroke(canvas, 0.62f);
		tapButton("Undo");
		tapButton("Done");
		assertEquals(MediaPreviewActivity.class, device.current().getClass());

		tapButton("Done");
		List<String> photos = MediaJobsTest.photos(media.awaitMessage());
		assertEquals(1, photos.size());
		Bitmap sent = MediaJobsTest.bitmap(Member.download(photos.get(0)));
		assertEquals(1.5, sent.getWidth() / (double) sent.getHeight(), 0.01);
		assertColour(0xFFE02020, at(sent, 0.5f, 0.5f));
		assertColour(0xFFF0D020, at(sent, 0.5f, 0.75f));
		assertColour(Color.BLUE, at(sent, 0.5f, 0.62f));
		assertColour(Color.BLUE, at(sent, 0.9f, 0.9f));
		assertColour(Color.BLACK, at(sent, 0.1f, 0.1f));
		assertTrue(device.server.events().stream().anyMatch(e -> "save_doodle".equals(e.get("event"))));
	}

	// ---- the smudge rules ----

	/**
	 * Smudge takes the drawing under the smudge view, hides the palette, and the bar offers Doodle
	 * and no undo until a smudge; Doodle and Done each ask the renderer to bake the smudged picture
	 * (played here by the test, as GL can't run): Doodle takes the baked picture back as the one
	 * drawn on, with no strokes left to undo, and Done returns it as the doodle.
	 */
	@Test
	public void smudgeModeHandsTheDrawingToTheRendererAndTakesItsBake() throws Exception {
		File beach = Gallery.picture("beach.jpg", WIDTH, HEIGHT, Color.BLUE, 0);
		DoodleActivity doodle = (DoodleActivity) device.start(new Intent(device.app, DoodleActivity.class).putExtra(DoodleActivity.ARG_BACKGROUND_IMAGE, beach.getPath()));
		View canvas = doodle.findViewById(R.id.doodle_doodle);
		device.await(() -> near(Color.BLUE, shown(canvas, 0.5f, 0.5f)));
		stroke(canvas, 0.5f);

		tapButton("Smudge");
		assertTrue(doodle.findViewById(R.id.doodle_smudge).isShown());
		assertFalse(doodle.findViewById(R.id.doodle_palette).isShown());
		assertEquals("Drag to smudge your drawing", ShadowToast.getTextOfLatestToast());
		assertFalse(hasButton("Undo"));
		tapButton("Doodle");
		doodle.bitmapBaked(solid(Color.GREEN));
		device.settle();
		assertFalse(doodle.findViewById(R.id.doodle_smudge).isShown());
		assertTrue(doodle.findViewById(R.id.doodle_palette).isShown());
		assertFalse(hasButton("Undo"));
		assertColour(Color.GREEN, shown(canvas, 0.5f, 0.5f));

		tapButton("Smudge");
		tapButton("Done");
		assertFalse(doodle.isFinishing());
		doodle.bitmapBaked(solid(Color.YELLOW));
		assertTrue(doodle.isFinishing());
		String file = shadowOf(doodle).getResultIntent().getStringExtra(DoodleActivity.RETURN_BITMAP);
		assertColour(Color.YELLOW, at(BitmapFactory.decodeFile(file), 0.5f, 0.5f));
	}

	/**
	 * A smudge drags the particles within its radius along, those nearer more, and no further than
	 * the finger went; particles beyond the radius and the locked border stay, and none leaves the
	 * frame. The smudged picture is marked to be baked anew.
	 */
	@Test
	public void aSmudgeMovesTheParticlesWithinItsRadiusAndNotTheBorder() {
		SmudgeSurface surface = new SmudgeSurface();
		// as the renderer sets up a 400x400 frame with its grid of 50 px
		surface.setup(new RectF(0, 0, 400, 400), 50);
		assertEquals(9, surface.getColumns());
		assertEquals(9, surface.getRows());
		assertFalse(surface.isDirty());

		surface.smudge(new PointF(100, 100), new PointF(130, 100), 120);
		Particle centre = surface.getParticle(2, 2), farther = surface.getParticle(2, 4);
		assertTrue(centre.x > 110 && centre.x < 130);
		assertEquals(100, centre.y, 0);
		assertTrue(farther.x > 100 && farther.x < centre.x - 5);
		assertPlace(300, 300, surface.getParticle(6, 6));
		assertPlace(0, 100, surface.getParticle(0, 2));
		assertPlace(100, 0, surface.getParticle(2, 0));
		assertTrue(surface.isDirty());

		SmudgeSurface small = new SmudgeSurface();
		small.setup(new RectF(0, 0, 100, 100), 50);
		small.smudge(new PointF(50, 50), new PointF(250, 50), 300);
		assertPlace(100, 50, small.getParticle(1, 1));
	}

	/**
	 * Each touch's snapshot is undone in turn, putting the particles back and marking the picture
	 * to be baked anew; a touch before the grid is set up leaves nothing to undo, a snapshot of an
	 * earlier grid moves nothing, and reset (entering smudge mode) forgets them all.
	 */
	@Test
	public void undoRestoresEachSnapshotAndResetForgetsThem() {
		SmudgeSurface surface = new SmudgeSurface();
		SmudgeHistory history = new SmudgeHistory(surface);
		history.makeSnapshot();
		assertFalse(history.canUndo());

		surface.setup(new RectF(0, 0, 400, 400), 50);
		Particle centre = surface.getParticle(2, 2);
		history.makeSnapshot();
		surface.smudge(new PointF(100, 100), new PointF(130, 100), 120);
		float first = centre.x;
		history.makeSnapshot();
		surface.smudge(new PointF(100, 100), new PointF(100, 140), 120);
		surface.markProcessed();
		history.undo();
		assertPlace(first, 100, centre);
		assertTrue(surface.isDirty());
		history.undo();
		assertPlace(100, 100, centre);
		assertFalse(history.canUndo());

		history.makeSnapshot();
		surface.setup(new RectF(0, 0, 200, 400), 50);
		surface.smudge(new PointF(100, 100), new PointF(130, 100), 120);
		float smudged = surface.getParticle(2, 2).x;
		history.undo();
		assertEquals(smudged, surface.getParticle(2, 2).x, 0);

		history.makeSnapshot();
		history.makeSnapshot();
		history.reset();
		assertFalse(history.canUndo());
	}

	// ---- helpers ----

	/**
	 * A finger drawn across the picture on the doodle screen, from a fifth to four fifths of its
	 * width at the height given (a fraction of the picture's), where the screen fits the picture.
	 */
	private void stroke(View canvas, float y) {
		long down = SystemClock.uptimeMillis();
		float[] from = onScreen(canvas, 0.2f, y), to = onScreen(canvas, 0.8f, y);
		canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
		for (int i = 1; i <= 10; i++)
			canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 10, from[1], 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, to[0], to[1], 0));
		device.settle();
	}

	/** The point of the screen showing the picture's point at these fractions of its width and height. */
	private static float[] onScreen(View canvas, float x, float y) {
		float scale = Math.min(canvas.getWidth() / (float) WIDTH, canvas.getHeight() / (float) HEIGHT);
		float left = (canvas.getWidth() - WIDTH * scale) / 2, top = (canvas.getHeight() - HEIGHT * scale) / 2;
		return new float[] { left + x * WIDTH * scale, top + y * HEIGHT * scale };
	}

	/** Taps the action bar's button of this title. */
	private void tapButton(String title) {
		View button = button(title);
		if (button == null)
			throw new AssertionError("no " + title + " button on " + Device.describe(device.current()));
		button.performClick();
		device.settle();
	}

	private boolean hasButton(String title) {
		return button(title) != null;
	}

	private View button(String title) {
		ArrayList<View> buttons = new ArrayList<>();
		device.current().getWindow().getDecorView().findViewsWithText(buttons, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (View button : buttons)
			if (button instanceof ActionMenuItemView && button.isShown())
				return button;
		return null;
	}

	/** A picture of one colour, of the picture's size, as the renderer bakes it. */
	private static Bitmap solid(int colour) {
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return bitmap;
	}

	/** The colour the doodle screen shows at the picture's point. */
	private static int shown(View canvas, float x, float y) {
		Bitmap screen = Bitmap.createBitmap(Math.max(1, canvas.getWidth()), Math.max(1, canvas.getHeight()), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(screen));
		float[] point = onScreen(canvas, x, y);
		return screen.getPixel(Math.min(screen.getWidth() - 1, (int) point[0]), Math.min(screen.getHeight() - 1, (int) point[1]));
	}

	private static int at(Bitmap picture, float x, float y) {
		return picture.getPixel((int) (x * picture.getWidth()), (int) (y * picture.getHeight()));
	}

	/** The pixel is the colour, within what JPEG changes. */
	private static boolean near(int expected, int pixel) {
		return Math.abs(Color.red(expected) - Color.red(pixel)) < 40 && Math.abs(Color.green(expected) - Color.green(pixel)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(pixel)) < 40;
	}

	private static void assertColour(int expected, int pixel) {
		assertTrue(String.format("#%08X is not #%08X", pixel, expected), near(expected, pixel));
	}

	private static void assertPlace(float x, float y, Particle p) {
		assertEquals(x, p.x, 0);
		assertEquals(y, p.y, 0);
	}
}
