package com.evdavex.smugchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.widget.TextView;

import com.evdavex.smugchat.gcm.GcmPollingService;
import com.evdavex.smugchat.gcm.GcmUtil;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.activity.NewChatActivity;
import com.evdavex.smugchat.ui.activity.PopUpActivity;
import com.evdavex.smugchat.ui.activity.PopUpShareActivity;
import com.evdavex.smugchat.ui.activity.SplashActivity;
import com.evdavex.smugchat.ui.activity.ThreadActivity;
import com.evdavex.smugchat.ui.element.TypingIcon;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Push registration, incoming pushes and their notifications, the pop-up's quick reply,
 * sharing into the app, the polling fallback and server dialogs. Mia uses the app; Ann writes to her
 * from her own phone (the server's endpoints, as her app calls them).
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private final Device device = new Device();
	private int mia;
	private String ann, topic;
	private Member annPhone;

	@Before
	public void setUp() throws Exception {
		mia = device.server.addUser("mia@example.com", "secret1", "Mia", "Moss");
		ann = String.valueOf(device.server.addUser("ann@example.com", "secret2", "Ann", "Lee"));
		annPhone = new Member(device.server, "ann@example.com", "secret2");
		topic = annPhone.openThread(String.valueOf(mia));
		device.signIn("mia@example.com", "secret1");
	}

	@After
	public void tearDown() {
		GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
		device.shutdown();
	}

	/** Signing in registers the device's push token with the server. */
	@Test
	public void signingInRegistersThePushToken() {
		String token = device.app.getSharedPreferences("SmugChat.prefs", 0).getString(GcmUtil.GCM_TOKEN, null);
		assertNotNull(token);
		assertEquals(token, device.server.deviceToken(mia));
	}

	/** Ann's message comes as a push: a notification with her name and text opens the thread; her typing shows there. */
	@Test
	public void messagePushNotifiesAndOpensTheThread() throws Exception {
		push(annSends("Hi Mia"));
		Notification n = notification();
		assertEquals("Ann Lee", shadowOf(n).getContentTitle());
		assertEquals("Hi Mia", shadowOf(n).getContentText());

		device.start(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals(ThreadActivity.class, device.current().getClass());
		assertTrue(Device.describe(device.current()), Device.describe(device.current()).contains("Hi Mia"));

		// The typing dots fade in and out while they show: frames run only as time passes.
		ShadowChoreographer.setPaused(true);
		push(typing(1));
		device.advance(Duration.ofSeconds(1));
		assertEquals(1, device.shown(TypingIcon.class).size());
		push(typing(0));
		device.advance(Duration.ofSeconds(1));
		assertEquals(0, device.shown(TypingIcon.class).size());
	}

	/** With the app in the background, the pop-up shows Ann's message; Mia's reply reaches Ann; close. */
	@Test
	public void popUpQuickReplyReachesTheOtherMember() throws Exception {
		device.sendToBackground();
		push(annSends("Lunch at noon?"));
		PopUpActivity popUp = device.current();
		assertEquals("Ann Lee", text(R.id.pop_up_user_name));
		assertEquals("Lunch at noon?", text(R.id.pop_up_text));

		((TextView) popUp.findViewById(R.id.pop_up_edit_text)).setText("See you there");
		popUp.findViewById(R.id.pop_up_submit).performClick();
		device.settle();
		JsonObject last = lastMessageAnnSees();
		assertEquals("See you there", last.get("body").getAsString());
		assertEquals(String.valueOf(mia), last.get("sender_id").getAsString());

		popUp.findViewById(R.id.pop_up_close).performClick();
		device.settle();
		assertTrue(popUp.isFinishing());
	}

	/** A picture shared from the gallery goes to the chosen thread: it shows there, uploaded, on its way to Ann. */
	@Test
	public void sharedPictureGoesToTheChosenThread() throws Exception {
		push(annSends("Send me the photo"));
		share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, galleryPicture("beach")), PopUpShareActivity.class);
		clickText("Ann");
		device.advance(Duration.ofSeconds(5));
		assertEquals(ThreadActivity.class, device.current().getClass());
		List<AttachmentInfo> pictures = picturesMiaSends();
		assertEquals(1, pictures.size());
		assertTrue(pictures.get(0).getPhotoPath(), pictures.get(0).getPhotoPath().startsWith(device.server.baseUrl()));
	}

	/**
	 * On a phone without Google Play services no push comes; the polling service finds Ann's new
	 * message within a minute and notifies it.
	 */
	@Test
	public void pollingNotifiesANewMessage() throws Exception {
		withoutPlayServices();
		device.sendToBackground();
		annSends("Are you up?");
		for (int round = 0; round < 6 && notification() == null; round++)
			pollRound();
		Notification n = notification();
		assertEquals("Ann Lee", shadowOf(n).getContentTitle());
		assertEquals("Are you up?", shadowOf(n).getContentText());
	}

	/**
	 * The points push: a friend Mia invited joins, the server pushes her points: its dialog
	 * shows on the open screen (the Redeem page) and the page's points are brought up to date.
	 */
	@Test
	public void pointsPushShowsTheServerDialogAndThePoints() throws Exception {
		device.drawer("Redeem");
		assertEquals("Your points: 10", text(R.id.redeem_user_points));

		Member otherPhone = new Member(device.server, "mia@example.com", "secret1");
		otherPhone.post("/user/invite/", "key", Member.md5("+15550001111") + ",");
		device.server.addUser("+15550001111", "secret3", "Flo", "Fox");
		push(points("Flo joined: 100 points"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("You got points!", shadowOf(dialog).getTitle().toString());
		assertEquals("Flo joined: 100 points", shadowOf(dialog).getMessage().toString());
		assertEquals("Your points: 110", text(R.id.redeem_user_points));
	}

	// ---- the rules the jobs rest on ----

	/** The push's extras make the saved message's type; pushes without id and sender_id save none. */
	@Test
	public void pushExtrasMakeTheMessageType() throws Exception {
		String media = device.server.baseUrl() + "/files/";
		push(message("9001", "body", "plain"));
		push(message("9002", "photos", media + "a.jpg,71"));
		push(message("9003", "photos", media + "b.png,72", "is_sticker", "1"));
		push(message("9004", "body", "sticker", "is_sticker", "1"));
		push(message("9005", "videos", media + "c.mp4,73," + media + "c.jpg,3.000"));
		push(message("9006", "audio_url", media + "d.m4a", "audio_duration", "2.5"));
		push(message("9007", "body", "Ann joined", "is_system", "1"));
		JsonObject noSender = message("9008", "body", "lost");
		noSender.remove("sender_id");
		push(noSender);

		DbHelper db = new DbHelper(device.app);
		Dao<MessageInfo, String> messages = db.getMessageDao();
		String[] types = { "TEXT", "IMAGE", "STICKER", "STICKER", "VIDEO", "AUDIO", "SYSTEM" };
		for (int i = 0; i < types.length; i++)
			assertEquals("900" + (i + 1), types[i], messages.queryForId("900" + (i + 1)).getMessageType().name());
		assertEquals(1, db.getPhotoDao().queryForEq("message_id", "9002").size());
		assertNull(messages.queryForId("9008"));
	}

	/** No notification while a thread is on screen (the message shows there); one again once it is left. */
	@Test
	public void noNotificationWhileAThreadIsOnScreen() throws Exception {
		push(annSends("First"));
		device.start(shadowOf(notification().contentIntent).getSavedIntent());
		NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();

		push(annSends("Second"));
		assertTrue(notifications().isEmpty());
		assertTrue(Device.describe(device.current()), Device.describe(device.current()).contains("Second"));

		device.back();
		push(annSends("Third"));
		assertEquals("Third", shadowOf(notification()).getContentText());
	}

	/**
	 * The pop-up shows while the app is in the background, or a pop-up is already up, and pop-ups
	 * are on (the "popups" setting, for messages and points alike); its settings button turns them off.
	 */
	@Test
	public void popUpShowsInTheBackgroundWhilePopUpsAreOn() throws Exception {
		push(annSends("While you look"));
		assertEquals(HomeActivity.class, device.current().getClass());

		device.sendToBackground();
		push(points("50 points for you"));
		assertEquals(PopUpActivity.class, device.current().getClass());
		assertEquals("50 points for you", text(R.id.pop_up_text));
		closePopUps();

		device.sendToBackground();
		push(annSends("Are you there?"));
		assertEquals("Are you there?", text(R.id.pop_up_text));
		push(annSends("Still?"));
		assertEquals("Still?", text(R.id.pop_up_text));
		device.click(R.id.pop_up_settings);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		closePopUps();

		device.sendToBackground();
		push(annSends("Hello?"));
		push(points("10 more points"));
		assertFalse(device.current() instanceof PopUpActivity);
		assertEquals("Hello?", shadowOf(notification()).getContentText());
	}

	/**
	 * A voice message pushed while the app has no task at all (swiped away) shows in the pop-up,
	 * its length in seconds (a whole number) shown and kept as such.
	 */
	@Test
	public void voicePushWithNoTaskShowsInThePopUp() throws Exception {
		device.sendToBackground();
		shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		push(message("9010", "audio_id", "74", "audio_url", device.server.baseUrl() + "/files/d.m4a", "audio_duration", "3"));
		assertEquals(PopUpActivity.class, device.current().getClass());
		assertEquals("00:03", text(R.id.audio_playback_time));
		assertEquals(3000, new DbHelper(device.app).getMessageDao().queryForId("9010").getAudioDuration());
	}

	/**
	 * The polling service polls only while the app is in the background (or a pop-up is up); wifi,
	 * the screen on and charging each bring the next poll sooner; without them it waits a minute.
	 */
	@Test
	public void pollingWaitsForTheBackgroundAndComesSoonerOnWifiScreenAndCharger() throws Exception {
		withoutPlayServices();
		conditions(true, true, true);
		annSends("Are you up?");
		for (int round = 0; round < 3; round++)
			pollRound();
		assertNull(notification());

		device.sendToBackground();
		pollRound();
		assertEquals("Are you up?", shadowOf(notification()).getContentText());

		conditions(false, false, false);
		annSends("Still there?");
		for (int round = 0; round < 4; round++)
			pollRound();
		assertEquals("Are you up?", shadowOf(notification()).getContentText());

		conditions(true, false, false);
		for (int round = 0; round < 3 && shadowOf(notification()).getContentText().equals("Are you up?"); round++)
			pollRound();
		assertEquals("Still there?", shadowOf(notification()).getContentText());
	}

	/**
	 * Other shares: text is sent to the chosen thread, several pictures go together; "new chat"
	 * carries the share to NewChatActivity; a video shared to SmugChat itself comes to home.
	 */
	@Test
	public void sharesOfEachKindReachTheirScreens() throws Exception {
		push(annSends("Send me things"));
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com/x"), PopUpShareActivity.class);
		clickText("Ann");
		assertEquals(ThreadActivity.class, device.current().getClass());
		assertEquals("http://example.com/x", lastMessageAnnSees().get("body").getAsString());

		ArrayList<Uri> two = new ArrayList<Uri>(Arrays.asList(galleryPicture("one"), galleryPicture("two")));
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, two), PopUpShareActivity.class);
		clickText("Ann");
		assertEquals(2, picturesMiaSends().size());

		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "for someone new"), PopUpShareActivity.class);
		device.click(R.id.inbox_new_chat);
		assertEquals(NewChatActivity.class, device.current().getClass());
		assertEquals("for someone new", device.current().getIntent().getStringExtra("incomingtext"));

		share(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, galleryPicture("clip")), SplashActivity.class);
		assertEquals(HomeActivity.class, device.current().getClass());
		assertTrue(device.current().findViewById(R.id.photoinsertfield).isShown());
	}

	// ---- Ann's phone, Google's push service ----

	/** Ann sends a text; the message as the server keeps it. */
	private JsonObject annSends(String text) {
		return annPhone.send(topic, text);
	}

	private JsonObject lastMessageAnnSees() {
		JsonArray messages = annPhone.post("/topic/" + topic).getAsJsonArray("messages");
		return messages.get(messages.size() - 1).getAsJsonObject();
	}

	/** A message push as the server would send it, with these fields set. */
	private JsonObject message(String id, String... keysAndValues) {
		JsonObject push = new JsonObject();
		push.addProperty("id", id);
		push.addProperty("topic_id", topic);
		push.addProperty("sender_id", ann);
		push.addProperty("send_date", String.valueOf(System.currentTimeMillis() / 1000));
		push.addProperty("is_sticker", "0");
		push.addProperty("is_system", "0");
		for (int i = 0; i < keysAndValues.length; i += 2)
			push.addProperty(keysAndValues[i], keysAndValues[i + 1]);
		return push;
	}

	/** Ann's typing state as the server pushes it. */
	private JsonObject typing(int on) {
		JsonObject other = new JsonObject();
		other.addProperty("x", on);
		other.addProperty("a", ann);
		other.addProperty("c", topic);
		JsonObject push = new JsonObject();
		push.addProperty("other", other.toString());
		return push;
	}

	/** The server's push telling Mia she got points. */
	private static JsonObject points(String text) {
		JsonObject other = new JsonObject();
		other.addProperty("o", "1");
		other.addProperty("m", text);
		JsonObject push = new JsonObject();
		push.addProperty("other", other.toString());
		return push;
	}

	/** Google's service delivers a push to the app: its data as string extras, in an ordered broadcast. */
	private void push(JsonObject data) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(device.app.getPackageName())
				.setPackage(device.app.getPackageName());
		for (Map.Entry<String, JsonElement> e : data.entrySet())
			if (!e.getValue().isJsonNull())
				gcm.putExtra(e.getKey(), e.getValue().getAsString());
		device.app.sendOrderedBroadcast(gcm, null);
		device.settle();
		device.advance(Duration.ofSeconds(1));
	}

	/** Ten seconds pass: the polling service checks once more whether a poll is due. */
	/** The polling service, started at sign-in, stopped itself as Play services were there; it starts again without them. */
	private void withoutPlayServices() {
		GooglePlayServicesUtil.status = ConnectionResult.SERVICE_MISSING;
		device.app.startService(new Intent(device.app, GcmPollingService.class));
		device.settle();
	}

	private void pollRound() {
		device.advance(Duration.ofSeconds(10));
	}

	// ---- what Mia sees ----

	/** Wifi, the screen and the charger, as the polling service reads them. */
	private void conditions(boolean wifi, boolean screenOn, boolean charging) {
		ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf((PowerManager) device.app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(screenOn);
		device.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0)
				.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
	}

	/** A picture in the gallery: a PNG file, and its row in the gallery's media store; its content URI. */
	private Uri galleryPicture(String name) throws Exception {
		File file = new File(device.app.getExternalFilesDir(null), name + ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Gallery.add(device.app, file, "Pictures", 100, "image/png");
	}

	/** The pictures of Mia's messages in the thread with Ann, as the app keeps them. */
	private List<AttachmentInfo> picturesMiaSends() throws Exception {
		DbHelper db = new DbHelper(device.app);
		List<AttachmentInfo> pictures = new ArrayList<AttachmentInfo>();
		for (MessageInfo m : db.getMessageDao().queryForEq("thread_id", topic))
			if (m.getSenderId().equals(String.valueOf(mia)) && m.getMessageType() == MessageInfo.MessageType.IMAGE)
				pictures.addAll(db.getPhotoDao().queryForEq("message_id", m.getId()));
		return pictures;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The thread's notification (one per thread, its id the thread's), or null. */
	private Notification notification() {
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Integer.parseInt(topic));
	}

	/** Another app shares: the chooser offers the target, and the user picks it. */
	private void share(Intent send, Class<?> target) {
		boolean offered = false;
		for (android.content.pm.ResolveInfo r : device.app.getPackageManager().queryIntentActivities(send, 0))
			offered |= r.activityInfo.name.equals(target.getName());
		assertTrue(target.getSimpleName() + " takes " + send, offered);
		device.start(send.setClassName(device.app, target.getName()));
	}

	/** Closes the pop-ups on screen with their close button. */
	private void closePopUps() {
		while (device.current() instanceof PopUpActivity)
			device.click(R.id.pop_up_close);
	}

	private String text(int id) {
		return ((TextView) device.current().findViewById(id)).getText().toString();
	}

	/** Taps the row or button whose text names this. */
	private void clickText(String text) {
		for (TextView t : device.shown(TextView.class)) {
			if (t.getText().toString().contains(text)) {
				device.tap(t);
				return;
			}
		}
		throw new AssertionError("no \"" + text + "\" on " + Device.describe(device.current()));
	}
}
