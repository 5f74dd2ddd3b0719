package com.evdavex.smugchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evdavex.smugchat.Gallery.picture;
import static com.evdavex.smugchat.Member.download;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.TextView;

import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.parse.StreamJsonParser;
import com.evdavex.smugchat.ui.activity.CameraActivity;
import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.activity.MediaPickerActivity;
import com.evdavex.smugchat.ui.activity.MediaPlayerActivity;
import com.evdavex.smugchat.ui.activity.MediaPreviewActivity;
import com.evdavex.smugchat.ui.activity.ThreadActivity;
import com.evdavex.smugchat.ui.element.ConversationMediaPreview;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Picking, taking, previewing, sending and viewing photos and videos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MediaJobsTest.MediaFramework.class)
public class MediaJobsTest {
	final Device device = new Device();
	private Member bob;
	private String topic;

	@Before
	public void setUp() {
		Gallery.install();
	}

	@After
	public void tearDown() {
		device.shutdown();
	}

	/** "Choose pictures" lists the phone's albums, newest first, then an album's pictures; the picked ones come to the preview. */
	@Test
	public void pickingPicturesBringsThemToThePreview() throws Exception {
		galleryImage(picture("beach.jpg", 600, 400, Color.BLUE, 0), "Camera", 100);
		galleryImage(picture("dog.jpg", 300, 200, Color.RED, 0), "Camera", 200);
		galleryImage(picture("chart.jpg", 400, 300, Color.GREEN, 0), "Screenshots", 300);
		openThread();

		tapCamera("Choose pictures");
		GridView buckets = device.current().findViewById(R.id.mediaPicker_buckets);
		awaitRows(buckets, 2);
		assertEquals("Screenshots 1", label(buckets.getChildAt(0)));
		assertEquals("Camera 2", label(buckets.getChildAt(1)));
		assertEquals("Galleries", device.title());

		device.tap(buckets, "Camera");
		GridView items = device.current().findViewById(R.id.mediaPicker_gallery);
		awaitRows(items, 2);
		assertTrue(items.isShown());
		assertEquals("dog.jpg", new File((String) items.getChildAt(0).getTag()).getName());
		tapItem("beach.jpg");
		tapItem("dog.jpg");
		assertEquals("2 Selected", device.title());

		menu(PICKER_SEND);
		assertEquals(MediaPreviewActivity.class, device.current().getClass());
		assertEquals("2 Selected", device.title());
		assertEquals(2, pager().getAdapter().getCount());
		assertEquals(2, strip().getChildCount());
	}

	/** "Take a photo" asks the camera app for a picture into a new file; the photo it takes is previewed and sent. */
	@Test
	public void aPhotoTakenWithTheCameraIsSent() throws Exception {
		openThread();
		tapCamera("Take a photo");
		File shot = picture("shot.jpg", 800, 600, Color.GREEN, 0);
		cameraTakes(shot);
		assertEquals(1, pager().getAdapter().getCount());

		menu(PREVIEW_DONE);
		JsonObject sent = awaitMessage();
		assertArrayEquals(Files.readAllBytes(shot.toPath()), download(photos(sent).get(0)));
	}

	/** "Record a video" asks the camcorder for a video; the one it records and files in the gallery is previewed and sent. */
	@Test
	public void aVideoRecordedWithTheCamcorderIsSent() throws Exception {
		openThread();
		tapCamera("Record a video");
		Intent capture = device.external.get(device.external.size() - 1);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());

		File clip = video("DCIM/Camera/VID_0001.mp4", 640, 480, 1);
		Uri recorded = Gallery.add(device.app, clip, "Camera", 500, "video/mp4");
		device.answer(capture, Activity.RESULT_OK, new Intent().setData(recorded));
		assertEquals(1, pager().getAdapter().getCount());
		assertTrue(device.current().findViewById(R.id.videoplaybutton).isShown());

		menu(PREVIEW_DONE);
		JsonObject sent = awaitMessage();
		assertEquals(1.0, Double.parseDouble(videos(sent).get(0)[3]), 0.1);
	}

	/** The picker's camera item opens CameraActivity; a photo taken there ends the videos picker with it. */
	@Test
	public void thePickersCameraItemTakesAPhoto() throws Exception {
		openThread();
		tapCamera("Choose videos");
		actionItem("Camera");
		assertEquals(CameraActivity.class, device.current().getClass());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		device.settle();
		File shot = picture("shot.jpg", 800, 600, Color.GREEN, 0);
		cameraTakes(shot);

		assertEquals(MediaPreviewActivity.class, device.current().getClass());
		assertEquals(1, pager().getAdapter().getCount());
		menu(PREVIEW_DONE);
		assertArrayEquals(Files.readAllBytes(shot.toPath()), download(photos(awaitMessage()).get(0)));
	}

	/**
	 * The preview's strip moves the pages, the share button offers the shown item to the
	 * phone's apps, and Remove drops it from what is sent.
	 */
	@Test
	public void thePreviewSharesAndRemovesItems() throws Exception {
		File beach = picture("beach.jpg", 600, 400, Color.BLUE, 0);
		File dog = picture("dog.jpg", 300, 200, Color.RED, 0);
		galleryImage(beach, "Camera", 100);
		galleryImage(dog, "Camera", 200);
		installMailApp();
		openThread();
		tapCamera("Choose pictures");
		pick("Camera", "beach.jpg", "dog.jpg");

		strip().getChildAt(1).performClick();
		device.settle();
		assertEquals(1, pager().getCurrentItem());
		assertEquals(dog, shared());
		strip().getChildAt(0).performClick();
		device.settle();
		assertEquals(0, pager().getCurrentItem());
		assertEquals(beach, shared());

		menu(PREVIEW_REMOVE);
		assertEquals(1, pager().getAdapter().getCount());
		assertEquals(1, strip().getChildCount());
		menu(PREVIEW_DONE);
		List<String> sent = photos(awaitMessage());
		assertEquals(1, sent.size());
		assertArrayEquals(Files.readAllBytes(dog.toPath()), download(sent.get(0)));
	}

	/** The picked pictures go up, and the message with them reaches Bob and shows in Ann's thread. */
	@Test
	public void picturesSentFromAThreadReachTheOtherMember() throws Exception {
		File beach = picture("beach.jpg", 600, 400, Color.BLUE, 0);
		File dog = picture("dog.jpg", 300, 200, Color.RED, 0);
		galleryImage(beach, "Camera", 100);
		galleryImage(dog, "Camera", 200);
		openThread();
		tapCamera("Choose pictures");
		pick("Camera", "beach.jpg", "dog.jpg");

		menu(PREVIEW_DONE);
		assertEquals(ThreadActivity.class, device.current().getClass());
		List<String> photos = photos(awaitMessage());
		assertEquals(2, photos.size());
		assertArrayEquals(Files.readAllBytes(beach.toPath()), download(photos.get(0)));
		assertArrayEquals(Files.readAllBytes(dog.toPath()), download(photos.get(1)));
		device.await(() -> Device.describe(device.current()).contains("Delivered"));
		assertEquals(2, tiles().size());
		assertEquals(2, new DbHelper(device.app).getPhotoDao().queryForEq(AttachmentInfo.THREAD_FIELD, topic).size());
	}

	/** A picked video is thumbnailed, made smaller and sent; Bob gets it, Ann's tile shows its still and length. */
	@Test
	public void aVideoSentFromAThreadReachesTheOtherMember() throws Exception {
		galleryVideo(video("DCIM/clip.mp4", 640, 480, 2), "Camera", 100);
		openThread();
		tapCamera("Choose videos");
		pick("Camera", "clip.mp4");
		menu(PREVIEW_DONE);

		String[] video = videos(awaitMessage()).get(0);
		assertEquals("350x262", probe(download(video[0]), "stream=width,height").replace(',', 'x'));
		assertEquals(2.0, Double.parseDouble(video[3]), 0.1);
		assertEquals("512x384", size(download(video[2])));
		device.await(() -> Device.describe(device.current()).contains("Delivered"));
		View tile = tiles().get(0);
		assertEquals("0:02", ((TextView) tile.findViewById(R.id.mediaPreview_duration)).getText().toString());
		// the still, not the placeholder (a picture too) that shows while it loads
		android.widget.ImageView still = tile.findViewById(R.id.mediaPreview_previewImage);
		device.await(() -> still.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && shadowOf(still.getDrawable()).getCreatedFromResId() != R.drawable.ic_preimage);
	}

	/** Bob's photo and video show as tiles; a tap opens each from the server, and Save puts the photo in Downloads. */
	@Test
	public void receivedMediaOpensAndSaves() throws Exception {
		File beach = picture("beach.jpg", 640, 480, Color.BLUE, 0);
		File clip = video("DCIM/clip.mp4", 320, 240, 2);
		meet();
		String photo = bob.upload("/image/upload", "file", beach).get("id").getAsString();
		String video = bob.upload("/image/video2", "video[0]", clip, "video[1]", beach, "duration", "2.0").get("id").getAsString();
		bob.post("/topic/" + topic + "/send", "message", "", "media", new String[] { photo });
		bob.post("/topic/" + topic + "/send", "message", "", "media", new String[] { video });
		openThread();
		List<View> tiles = tiles();
		assertEquals(2, tiles.size());
		assertEquals("0:02", ((TextView) tiles.get(1).findViewById(R.id.mediaPreview_duration)).getText().toString());

		tiles.get(0).performClick();
		device.settle();
		assertEquals(MediaPreviewActivity.class, device.current().getClass());
		android.widget.ImageView picture = device.current().findViewById(R.id.galleryItem_image);
		device.await(() -> picture.getDrawable() != null);
		assertEquals(640, picture.getDrawable().getIntrinsicWidth());
		menu(PREVIEW_SAVE);
		device.await(() -> "Saved to your gallery".equals(ShadowToast.getTextOfLatestToast()));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "SmugChat/Downloads").listFiles();
		assertEquals(1, saved.length);
		assertArrayEquals(Files.readAllBytes(beach.toPath()), Files.readAllBytes(saved[0].toPath()));

		device.back();
		tiles().get(1).performClick();
		device.settle();
		android.widget.VideoView player = device.current().findViewById(R.id.galleryItem_video);
		device.await(() -> shadowOf(player).getVideoURIString() != null);
		assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(Uri.parse(shadowOf(player).getVideoURIString()).getPath()).toPath()));
	}

	/** A long press on a picker item shows it; Add on its action bar selects it, Cancel leaves it out. */
	@Test
	public void aLongPressShowsAnItemToAddOrCancel() throws Exception {
		galleryImage(picture("beach.jpg", 600, 400, Color.BLUE, 0), "Camera", 100);
		galleryImage(picture("dog.jpg", 300, 200, Color.RED, 0), "Camera", 200);
		openThread();
		tapCamera("Choose pictures");
		openAlbum("Camera", 2);

		item("dog.jpg").performLongClick();
		device.settle();
		assertEquals(MediaPlayerActivity.class, device.current().getClass());
		android.widget.ImageView shown = device.current().findViewById(R.id.mediaPlayer_image);
		device.await(() -> shown.getDrawable() != null);
		assertEquals(300, shown.getDrawable().getIntrinsicWidth());
		actionItem("Add");
		assertEquals(MediaPickerActivity.class, device.current().getClass());
		assertTrue(((Checkable) item("dog.jpg")).isChecked());

		item("beach.jpg").performLongClick();
		device.settle();
		actionItem("Cancel");
		assertFalse(((Checkable) item("beach.jpg")).isChecked());
		menu(PICKER_SEND);
		assertEquals(1, pager().getAdapter().getCount());
	}

	/** A video long-pressed in the picker plays from its start once its player is ready. */
	@Test
	public void aLongPressedVideoPlays() throws Exception {
		File clip = video("DCIM/clip.mp4", 320, 240, 1);
		galleryVideo(clip, "Camera", 100);
		openThread();
		tapCamera("Choose videos");
		openAlbum("Camera", 1);
		item("clip.mp4").performLongClick();
		device.settle();
		android.widget.VideoView shown = device.current().findViewById(R.id.mediaPlayer_video);
		android.media.MediaPlayer player = new android.media.MediaPlayer();
		shadowOf(player).setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		player.setDataSource(clip.getPath());
		player.prepare();
		shadowOf(shown).getOnPreparedListener().onPrepared(player);
		device.settle();
		assertTrue(player.isPlaying());
	}

	// ---- the rules these jobs rest on ----

	/**
	 * Pictures over 1024x1024 pixels are shrunk by halves until the longer side is at most 1024,
	 * then turned upright as their EXIF says; smaller ones go as they are, EXIF and all.
	 */
	@Test
	public void largePicturesAreHalvedAndTurnedUpright() throws Exception {
		File wide = picture("a_wide.jpg", 2000, 1500, Color.BLUE, 0);
		File tall = picture("b_tall.jpg", 1500, 2500, Color.BLUE, 0);
		File turned = picture("c_turned.jpg", 2000, 1500, Color.BLUE, android.media.ExifInterface.ORIENTATION_ROTATE_90);
		File limit = picture("d_limit.jpg", 1024, 1024, Color.BLUE, android.media.ExifInterface.ORIENTATION_ROTATE_90);
		File turnedBack = picture("e_turned.jpg", 2000, 1500, Color.BLUE, android.media.ExifInterface.ORIENTATION_ROTATE_270);
		for (File f : new File[] { wide, tall, turned, limit, turnedBack })
			galleryImage(f, "Camera", 100);
		openThread();
		tapCamera("Choose pictures");
		pick("Camera", "a_wide.jpg", "b_tall.jpg", "c_turned.jpg", "d_limit.jpg", "e_turned.jpg");
		menu(PREVIEW_DONE);

		List<String> photos = photos(awaitMessage());
		assertEquals("1000x750", size(download(photos.get(0))));
		assertEquals("375x625", size(download(photos.get(1))));
		Bitmap upright = bitmap(download(photos.get(2)));
		assertEquals("750x1000", upright.getWidth() + "x" + upright.getHeight());
		assertEquals(Color.BLACK, colour(upright.getPixel(upright.getWidth() - 10, 10)));
		assertEquals(Color.BLUE, colour(upright.getPixel(10, 10)));
		assertArrayEquals(Files.readAllBytes(limit.toPath()), download(photos.get(3)));
		assertEquals("750x1000", size(download(photos.get(4))));
	}

	/**
	 * Videos over 73500 pixels (or 5 MiB) are made H.264 at 18 frames a second, scaled to cover
	 * 350x210 (210x350 upright), at most 30 seconds long, with mono AAC sound; smaller ones go
	 * as they are.
	 */
	@Test
	public void largeVideosAreTranscodedAndSmallOnesGoAsTheyAre() throws Exception {
		File wide = video("DCIM/a_wide.mp4", 1280, 720, 2);
		File tall = video("DCIM/b_tall.mp4", 480, 640, 32);
		File small = video("DCIM/c_small.mp4", 320, 224, 1);
		for (File f : new File[] { wide, tall, small })
			galleryVideo(f, "Camera", 100);
		openThread();
		tapCamera("Choose videos");
		pick("Camera", "a_wide.mp4", "b_tall.mp4", "c_small.mp4");
		menu(PREVIEW_DONE);

		List<String[]> videos = videos(awaitMessage());
		assertEquals(3, videos.size());
		byte[] first = download(videos.get(0)[0]);
		assertEquals("h264,372,210,yuv420p,18/1", probe(first, "stream=codec_name,width,height,pix_fmt,r_frame_rate"));
		assertEquals("aac,1", probe(first, "stream=codec_name,channels", "a:0"));
		byte[] second = download(videos.get(1)[0]);
		assertEquals("262,350", probe(second, "stream=width,height"));
		assertEquals(30.0, Double.parseDouble(videos.get(1)[3]), 0.1);
		assertArrayEquals(Files.readAllBytes(small.toPath()), download(videos.get(2)[0]));
	}

	/**
	 * A message's "photos" are "url,id[,timeout]" groups and its "videos" "url,id,still,length[,timeout]"
	 * groups; photos make an IMAGE message, videos a VIDEO one, both an IMAGE one, and the sticker
	 * flag wins.
	 */
	@Test
	public void messagesReadTheirPhotosAndVideos() {
		List<AttachmentInfo> photos = StreamJsonParser.parsePhotoInfoString("http://h/a.jpg,11,http://h/b.jpg,12,30");
		assertEquals(2, photos.size());
		assertEquals("http://h/a.jpg 11 0 0", describe(photos.get(0)));
		assertEquals("http://h/b.jpg 12 1 30", describe(photos.get(1)));

		List<AttachmentInfo> videos = StreamJsonParser.parseVideoInfoString("http://h/v.mp4,21,http://h/t.jpg,2.500");
		assertEquals("http://h/v.mp4 http://h/t.jpg 21 2.500", describeVideo(videos.get(0)));
		List<AttachmentInfo> timed = StreamJsonParser.parseVideoInfoString("http://h/v.mp4,21,http://h/t.jpg,2.500,60,http://h/w.mp4,22,http://h/u.jpg,1.000,0");
		assertEquals(2, timed.size());
		assertEquals(60, timed.get(0).getTimeout());
		assertEquals(1, timed.get(1).getOrdinal());
		assertTrue(StreamJsonParser.parseVideoInfoString("http://h/v.mp4,21,http://h/t.jpg").isEmpty());

		String photo = "\"photos\":\"http://h/a.jpg,11\"", video = "\"videos\":\"http://h/v.mp4,21,http://h/t.jpg,2.500\"";
		assertEquals(MessageInfo.MessageType.IMAGE, message(photo).getMessageType());
		assertEquals(MessageInfo.MessageType.VIDEO, message(video).getMessageType());
		assertEquals(MessageInfo.MessageType.IMAGE, message(video + "," + photo).getMessageType());
		assertEquals(MessageInfo.MessageType.STICKER, message(photo + ",\"is_sticker\":\"1\"").getMessageType());
		MessageInfo read = message(video + "," + photo);
		assertEquals(2, read.getPhotoCollection().size());
		for (AttachmentInfo a : read.getPhotoCollection())
			assertEquals("7 70", a.getThreadId() + " " + a.getMessageId());
	}

	/**
	 * The picker takes at most ten items: the eleventh is refused with a toast, one taken out
	 * makes room again, and ten in the preview hide its add button. For a profile's picture it
	 * takes one.
	 */
	@Test
	public void thePickerTakesTenItemsOrOneForAProfile() throws Exception {
		for (int i = 0; i < 11; i++)
			galleryImage(picture("p" + i + ".jpg", 40, 30, Color.BLUE, 0), "Camera", 100 + i);
		openThread();
		tapCamera("Choose pictures");
		openAlbum("Camera", 11);
		for (int i = 0; i < 11; i++)
			tapItem("p" + i + ".jpg");
		assertEquals("10 Selected", device.title());
		assertFalse(((Checkable) item("p10.jpg")).isChecked());
		assertEquals("Video Upload limit reached! - 10/10", ShadowToast.getTextOfLatestToast());

		tapItem("p0.jpg");
		assertEquals("9 Selected", device.title());
		tapItem("p10.jpg");
		assertTrue(((Checkable) item("p10.jpg")).isChecked());
		assertEquals("10 Selected", device.title());

		menu(PICKER_SEND);
		assertEquals(10, pager().getAdapter().getCount());
		assertEquals("You have selected maximum number items at a time!", ShadowToast.getTextOfLatestToast());
		assertFalse(device.current().findViewById(R.id.mediaGallery_addMore).isShown());

		device.back();
		device.back();
		assertEquals(HomeActivity.class, device.current().getClass());
		device.drawer("Profile");
		device.click(R.id.user_icon);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		device.settle();
		openAlbum("Camera", 11);
		tapItem("p0.jpg");
		tapItem("p1.jpg");
		assertEquals("1 Selected", device.title());
		assertFalse(((Checkable) item("p1.jpg")).isChecked());
		assertEquals("Video Upload limit reached! - 1/1", ShadowToast.getTextOfLatestToast());
	}

	// ---- the user's hands ----

	private static final int PICKER_SEND = 2;
	private static final int PREVIEW_DONE = 109;
	private static final int PREVIEW_REMOVE = 111;
	private static final int PREVIEW_SAVE = 112;

	/** Bob writes to Ann; Ann starts the app, logs in and opens the thread from her inbox. */
	void openThread() {
		if (bob == null)
			meet();
		assertEquals(HomeActivity.class, device.signIn("ann@example.com", "secret12").getClass());
		device.tap("Bob");
		assertEquals(ThreadActivity.class, device.current().getClass());
	}

	/** Ann and Bob, and Bob's first words to Ann in a new thread. */
	private void meet() {
		device.server.addUser("ann@example.com", "secret12", "Ann", "Lee");
		device.server.addUser("bob@example.com", "secret34", "Bob", "Ray");
		bob = new Member(device.server, "bob@example.com", "secret34");
		Member ann = new Member(device.server, "ann@example.com", "secret12");
		topic = bob.openThread(ann.id);
		bob.send(topic, "Hi Ann");
	}

	/** The thread's camera button, then a choice of its menu. */
	void tapCamera(String choice) {
		device.click(R.id.messaging_thread_camera);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (choice.equals(menu.getListView().getAdapter().getItem(i))) {
				shadowOf(menu).clickOnItem(i);
				device.settle();
				return;
			}
		throw new AssertionError("no " + choice);
	}

	/** In the picker: opens the album, taps the named items and sends them to the preview. */
	void pick(String album, String... names) {
		openAlbum(album, names.length);
		for (String name : names)
			tapItem(name);
		menu(PICKER_SEND);
		assertEquals(MediaPreviewActivity.class, device.current().getClass());
	}

	/** In the picker: taps the album once the albums show, and waits for its items. */
	private void openAlbum(String album, int items) {
		GridView buckets = device.current().findViewById(R.id.mediaPicker_buckets);
		awaitRows(buckets, 1);
		device.tap(buckets, album);
		awaitRows(device.current().findViewById(R.id.mediaPicker_gallery), items);
	}

	/** The picker's cell of the file with this name, scrolled into sight. */
	private View item(String name) {
		GridView items = device.current().findViewById(R.id.mediaPicker_gallery);
		for (int i = 0; i < items.getCount(); i++) {
			Cursor row = (Cursor) items.getItemAtPosition(i);
			if (new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA))).getName().equals(name)) {
				if (i < items.getFirstVisiblePosition() || i > items.getLastVisiblePosition()) {
					items.setSelection(i);
					device.advance(Duration.ofMillis(50));
				}
				return items.getChildAt(i - items.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no " + name);
	}

	private void tapItem(String name) {
		device.tapRow(item(name));
	}

	/** An album's cell: its name and count. */
	private static String label(View cell) {
		return ((TextView) cell.findViewById(R.id.mediaView_label)).getText() + " " + ((TextView) cell.findViewById(R.id.mediaView_count)).getText();
	}

	private void menu(int item) {
		shadowOf((Activity) device.current()).clickMenuItem(item);
		device.settle();
	}

	/** Taps the item of the screen's action bar that shows this title or, as an icon, has it as its description. */
	private void actionItem(String title) {
		ArrayList<View> found = new ArrayList<View>();
		device.root().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (View item : found)
			if (item.isShown() && item.isClickable() && (title.equals(String.valueOf(item.getContentDescription())) || Device.find(item, title) != null)) {
				item.performClick();
				device.settle();
				return;
			}
		throw new AssertionError("no " + title + " on the action bar of " + Device.describe(device.current()));
	}

	/** The camera app takes the picture the last capture intent asked for, into the file it named. */
	private void cameraTakes(File shot) throws IOException {
		Intent capture = device.external.get(device.external.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		try (OutputStream out = device.app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Files.copy(shot.toPath(), out);
		}
		device.answer(capture, Activity.RESULT_OK, null);
	}

	private android.support.v4.view.ViewPager pager() {
		return device.current().findViewById(R.id.mediaGallery_pager);
	}

	/** The preview's strip of thumbnails (its row of items). */
	private ViewGroup strip() {
		return (ViewGroup) ((ViewGroup) device.current().findViewById(R.id.mediaGallery_previews)).getChildAt(0);
	}

	/** The file the preview's share item (in the action bar's overflow) hands to the app chosen from its list. */
	private File shared() throws Exception {
		device.shown(android.support.v7.widget.ActionMenuView.class).get(0).showOverflowMenu();
		device.settle();
		device.tap(window("Share"), "Share");
		device.tap(window("Mail"), "Mail");
		Intent send = device.external.get(device.external.size() - 1);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.example.mail", send.getComponent().getPackageName());
		return new File(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
	}

	/** The window (a popup's or the screen's) that shows the text. */
	private View window(String text) {
		for (View window : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(((Activity) device.current()).getWindowManager())).getViews())
			if (Device.find(window, text) != null)
				return window;
		throw new AssertionError("no window shows " + text);
	}

	/** A mail app on the phone that takes pictures and videos sent to it. */
	private void installMailApp() {
		ComponentName compose = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(compose).nonLocalizedLabel = "Mail";
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("image/*");
			filter.addDataType("video/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(compose, filter);
	}

	/** The media tiles in the thread. */
	private List<View> tiles() {
		return new ArrayList<View>(device.shown(ConversationMediaPreview.class));
	}

	/** Waits for a grid to show rows loaded on a loader's own thread. */
	private void awaitRows(AdapterView<?> grid, int rows) {
		device.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= rows);
		assertEquals(rows, grid.getAdapter().getCount());
	}

	// ---- what Bob gets ----

	/** Waits for Ann's message after Bob's first one; returns it as Bob reads it. */
	JsonObject awaitMessage() {
		device.await(() -> bob.post("/topic/" + topic).getAsJsonArray("messages").size() == 2);
		return bob.post("/topic/" + topic).getAsJsonArray("messages").get(1).getAsJsonObject();
	}

	/** The photos' URLs of a message ("url,id" pairs). */
	static List<String> photos(JsonObject message) {
		List<String> urls = new ArrayList<>();
		String[] fields = message.get("photos").getAsString().split(",");
		for (int i = 0; i < fields.length; i += 2)
			urls.add(fields[i]);
		return urls;
	}

	/** The videos of a message: url, id, still's url, length. */
	private static List<String[]> videos(JsonObject message) {
		List<String[]> videos = new ArrayList<>();
		String[] fields = message.get("videos").getAsString().split(",");
		for (int i = 0; i < fields.length; i += 4)
			videos.add(java.util.Arrays.copyOfRange(fields, i, i + 4));
		return videos;
	}

	static Bitmap bitmap(byte[] jpeg) {
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	private static String size(byte[] jpeg) {
		Bitmap b = bitmap(jpeg);
		return b.getWidth() + "x" + b.getHeight();
	}

	/** A pixel as black (the pictures' corner) or the nearest of their blue, red and green. */
	private static int colour(int pixel) {
		if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 150)
			return Color.BLACK;
		return Color.blue(pixel) > 128 ? Color.BLUE : Color.red(pixel) > 128 ? Color.RED : Color.GREEN;
	}

	/** ffprobe's values of the first video stream (or the stream given) of a file. */
	private static String probe(byte[] media, String entries, String... stream) throws Exception {
		File file = File.createTempFile("probe", ".mp4");
		file.deleteOnExit();
		Files.write(file.toPath(), media);
		return run("ffprobe", "-v", "error", "-select_streams", stream.length > 0 ? stream[0] : "v:0", "-show_entries", entries, "-of", "csv=p=0", file.getPath()).trim();
	}

	private static String describe(AttachmentInfo a) {
		return a.getPhotoPath() + " " + a.getRemoteResourceId() + " " + a.getOrdinal() + " " + a.getTimeout();
	}

	private static String describeVideo(AttachmentInfo a) {
		return a.getVideoPath() + " " + a.getPhotoPath() + " " + a.getRemoteResourceId() + " " + a.getVideoDuration();
	}

	/** A message of the server with the given fields, read as the app reads it. */
	private static MessageInfo message(String fields) {
		String json = "{\"id\":\"70\",\"topic_id\":\"7\",\"sender_id\":\"3\",\"body\":\"\",\"send_date\":\"1500000000.5\"," + fields + "}";
		MessageInfo[] read = new MessageInfo[1];
		new StreamJsonParser().parseMessageData(new java.io.ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), new InfoConsumer<MessageInfo>() {
			@Override
			public void consume(MessageInfo info) {
				read[0] = info;
			}
		});
		return read[0];
	}

	// ---- the pictures and videos on the phone ----

	/** A clip of ffmpeg's test pattern with a tone, at the path under the phone's storage. */
	private static File video(String path, int width, int height, int seconds) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=10",
				"-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds), "-c:v", "libx264", "-pix_fmt", "yuv420p",
				"-c:a", "aac", "-ac", "2", file.getPath());
		return file;
	}

	private static String run(String... command) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException(String.join(" ", command) + ": " + out);
		return out;
	}

	private void galleryImage(File file, String bucket, long added) {
		Gallery.add(device.app, file, bucket, added, "image/jpeg");
	}

	private void galleryVideo(File file, String bucket, long added) {
		Gallery.add(device.app, file, bucket, added, "video/mp4");
	}

	/**
	 * The phone's media framework reading a video file: its metadata and frames, as ffprobe and
	 * ffmpeg on this machine find them.
	 */
	@Implements(MediaMetadataRetriever.class)
	public static class MediaFramework {
		private File source;

		@Implementation
		protected void setDataSource(String path) {
			source = new File(path);
		}

		/** A descriptor (left open: it is the caller's) is read from its start into a file of the framework's own. */
		@Implementation
		protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
			source = File.createTempFile("retriever", ".media");
			source.deleteOnExit();
			try (OutputStream out = new FileOutputStream(source)) {
				new FileInputStream(fd).transferTo(out);
			}
		}

		@Implementation
		protected String extractMetadata(int key) throws Exception {
			String entry;
			switch (key) {
				case MediaMetadataRetriever.METADATA_KEY_DURATION:
					entry = "format=duration";
					break;
				case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
					entry = "stream=width";
					break;
				case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
					entry = "stream=height";
					break;
				default:
					return null;
			}
			String value = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry, "-of", "csv=p=0", source.getPath()).trim();
			if (value.isEmpty())
				return null;
			return key == MediaMetadataRetriever.METADATA_KEY_DURATION ? String.valueOf(Math.round(Double.parseDouble(value) * 1000)) : value;
		}

		@Implementation
		protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) throws Exception {
			return frame(timeUs, -1, -1);
		}

		@Implementation
		protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height, MediaMetadataRetriever.BitmapParams params) throws Exception {
			return frame(timeUs, width, height);
		}

		/** The frame at the time, fitted into width x height when given. */
		private Bitmap frame(long timeUs, int width, int height) throws Exception {
			File png = File.createTempFile("frame", ".png");
			png.deleteOnExit();
			List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error", "-ss", String.format(java.util.Locale.US, "%.3f", timeUs / 1e6),
					"-i", source.getPath(), "-frames:v", "1"));
			if (width > 0)
				command.addAll(List.of("-vf", "scale=" + width + ":" + height + ":force_original_aspect_ratio=decrease"));
			command.add(png.getPath());
			run(command.toArray(new String[0]));
			return BitmapFactory.decodeFile(png.getPath());
		}
	}
}
