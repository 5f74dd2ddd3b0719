package com.evdavex.smugchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.ui.activity.AddParticipantsActivity;
import com.evdavex.smugchat.ui.activity.NewChatActivity;
import com.evdavex.smugchat.ui.activity.ParticipantsActivity;
import com.evdavex.smugchat.ui.activity.ThreadActivity;
import com.evdavex.smugchat.ui.activity.UserDetailsActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The conversation jobs, as two users use them. Ann uses the device; Bob (and Carl, Dan)
 * are the other members, acting through the server from their own phones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConversationJobsTest {
	private final Device device = new Device();
	private final ChatSteps chat = new ChatSteps(device);
	private final int ann = chat.ann;
	private final Member bob = chat.bob;

	@After
	public void tearDown() {
		device.shutdown();
	}

	/** A thread opens from the inbox with its messages oldest first, and new ones come on the 30 s poll. */
	@Test
	public void openThreadFromInboxAndSeeNewMessages() {
		String topic = chat.chatWithAnn(bob, "Hi Ann", "Are you there?");
		chat.openFromInbox();

		assertEquals(Arrays.asList("Hi Ann", "Are you there?"), bubbles());
		assertEquals("Bob Ray", device.title());
		TextView header = (TextView) rowOf("Hi Ann").findViewById(R.id.threadRow_rowHeader);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(new SimpleDateFormat("EEEE, MMMM d").format(new Date()), header.getText().toString());
		assertEquals(View.GONE, rowOf("Are you there?").findViewById(R.id.threadRow_rowHeader).getVisibility());

		bob.send(topic, "Hello?");
		device.advance(Duration.ofSeconds(31));
		assertEquals(Arrays.asList("Hi Ann", "Are you there?", "Hello?"), bubbles());
	}

	/** A typed text is sent, shows Delivered, and Bob gets it; with the server unreachable it fails. */
	@Test
	public void sendTextThatBobReceives() {
		String topic = chat.chatWithAnn(bob, "Hi Ann");
		chat.openFromInbox();

		type("Hello Bob");
		device.click(R.id.messaging_thread_submit);

		assertEquals("", input().getText().toString());
		assertTrue(label("me: Hello Bob"), label("me: Hello Bob").startsWith("Delivered"));
		assertEquals("Hello Bob", bob.latestMessage(topic).get("body").getAsString());

		String server = System.getProperty("smugchat.server");
		System.setProperty("smugchat.server", "http://127.0.0.1:9");
		try {
			type("Anyone?");
			device.click(R.id.messaging_thread_submit);
		} finally {
			System.setProperty("smugchat.server", server);
		}
		View failed = rowOf("me: Anyone?");
		assertEquals(View.VISIBLE, failed.findViewById(R.id.fail_message).getVisibility());
		assertFalse(label("me: Anyone?").contains("Delivered"));
		assertEquals("Hello Bob", bob.latestMessage(topic).get("body").getAsString());
	}

	/** Pulling the list down at its top loads the messages older than the first page. */
	@Test
	public void pullForOlderMessages() {
		String topic = chat.chatWithAnn(bob, "message 1", "message 2", "message 3", "message 4", "message 5");
		Device.pause(1100);
		for (int k = 6; k <= 20; k++)
			bob.send(topic, "message " + k);
		Device.pause(1100);
		chat.openFromInbox();
		ListView list = list();
		assertEquals(15, list.getAdapter().getCount());
		assertFalse(bubbles().contains("message 5"));

		list.setSelection(0);
		device.settle();
		pullDown(device.current().findViewById(R.id.thread_pullToRefresh));
		device.advance(Duration.ofSeconds(10));

		assertEquals(20, list.getAdapter().getCount());
		list.setSelection(0);
		device.settle();
		assertEquals(Arrays.asList("message 1", "message 2"), bubbles().subList(0, 2));
		Map<String, String> asked = null;
		for (Map<String, String> r : device.server.received("/topic/" + topic))
			if (r.containsKey("latest_ts"))
				asked = r;
		assertNotNull(asked);
		assertEquals("15", asked.get("max_messages"));
	}

	/** Ann's typing is told to the server and cleared; Bob's typing shows the typing icon. */
	@Test
	public void typingBothWays() {
		String topic = chat.chatWithAnn(bob, "Hi Ann");
		chat.openFromInbox();
		int id = Integer.parseInt(topic);

		type("Hel");
		assertEquals(Arrays.asList(ann), device.server.typing(id));
		type("");
		assertEquals(Arrays.asList(), device.server.typing(id));

		bob.post("/topic/chatting", "cid", topic, "is_on", "1");
		pushTyping(topic, true);
		View typing = list().getChildAt(list().getChildCount() - 1);
		assertEquals(View.VISIBLE, typing.findViewById(R.id.typing_icon).getVisibility());
		assertEquals(Arrays.asList("Hi Ann"), bubbles());

		bob.post("/topic/chatting", "cid", topic, "is_on", "0");
		pushTyping(topic, false);
		for (int k = 0; k < list().getChildCount(); k++)
			assertEquals(View.GONE, list().getChildAt(k).findViewById(R.id.typing_icon).getVisibility());
	}

	/** Once Bob has opened the thread, Ann's message shows "Read by". */
	@Test
	public void readReceiptUnderOwnMessage() {
		String topic = chat.chatWithAnn(bob, "Hi Ann");
		chat.openFromInbox();
		type("Hello Bob");
		device.click(R.id.messaging_thread_submit);
		assertTrue(label("me: Hello Bob"), label("me: Hello Bob").startsWith("Delivered"));

		bob.post("/topic/" + topic);
		device.advance(Duration.ofSeconds(31));
		device.advance(Duration.ofSeconds(2));

		assertTrue(label("me: Hello Bob"), label("me: Hello Bob").startsWith("Read by"));
	}

	/** Copy puts a message's text on the clipboard; delete removes Ann's message, and her last one takes the thread. */
	@Test
	public void copyAndDeleteMessages() {
		device.server.addUser("carl@example.com", "secret3", "Carl", "Kim");
		Member carl = new Member(device.server, "carl@example.com", "secret3");
		groupWithAnn(bob, "Hi all", carl);
		String topic = chat.chatWithAnn(bob, "Hi Ann");
		device.signIn("ann@example.com", "secret1");
		open("Hi Ann");
		type("Hello Bob");
		device.click(R.id.messaging_thread_submit);
		type("Wrong chat");
		device.click(R.id.messaging_thread_submit);

		contextMenu("Hi Ann", "Copy");
		ClipboardManager clipboard = (ClipboardManager) device.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Hi Ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		contextMenu("me: Wrong chat", "Delete");
		confirm();
		assertEquals(Arrays.asList("Hi Ann", "me: Hello Bob"), bubbles());
		assertEquals("Hello Bob", bob.latestMessage(topic).get("body").getAsString());

		// a new chat with Carl holds only Ann's message: deleting it deletes the thread
		device.back();
		device.click(R.id.inbox_new_chat);
		pick("Carl Kim");
		device.click(R.id.userlist_arrowLayer);
		type("Only me");
		device.click(R.id.messaging_thread_submit);
		String quiet = ((ThreadActivity) device.current()).getIntent().<ThreadInfo>getParcelableExtra(ThreadActivity.THREAD_ARG).getId();
		contextMenu("me: Only me", "Delete");
		confirm();
		assertEquals(SmugApplication.getInstance().getSessionToken(), device.server.received("/topic/" + quiet + "/delete").get(0).get("session_id"));
		assertFalse(device.current() instanceof ThreadActivity);
		assertNull(carl.latestMessage(quiet));
	}

	/** The emoji keyboard puts a tapped emoji into the input, backspace takes it out, and Bob gets the sent one. */
	@Test
	public void emojiKeyboard() {
		String topic = chat.chatWithAnn(bob, "Hi Ann");
		chat.openFromInbox();

		device.click(R.id.emoji_button);
		ViewGroup panel = (ViewGroup) device.current().findViewById(R.id.emoji_layout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		GridView grid = Device.first(panel, GridView.class);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(16), 16, 16);
		assertEquals("\uD83D\uDE00\uD83D\uDC4D", input().getText().toString());

		Device.first(panel, Button.class).performClick();
		device.settle();
		assertEquals("\uD83D\uDE00", input().getText().toString());

		device.click(R.id.messaging_thread_submit);
		assertEquals("\uD83D\uDE00", bob.latestMessage(topic).get("body").getAsString());
	}

	/** Submit with an empty input asks the recognizer; what it heard lands in the input. */
	@Test
	public void voiceToText() {
		chat.chatWithAnn(bob, "Hi Ann");
		chat.openFromInbox();

		device.click(R.id.messaging_thread_submit);
		Intent asked = device.external.get(device.external.size() - 1);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("see you at noon", "sea view at noon")));
		device.answer(asked, Activity.RESULT_OK, heard);
		assertEquals("see you at noon", input().getText().toString());
	}

	/** A new chat with a contact opens its thread, which the contact then has. */
	@Test
	public void newChatWithAContact() {
		device.server.addUser("carl@example.com", "secret3", "Carl", "Kim");
		Member carl = new Member(device.server, "carl@example.com", "secret3");
		groupWithAnn(bob, "Hi all", carl);
		device.signIn("ann@example.com", "secret1");

		device.click(R.id.inbox_new_chat);
		assertTrue(device.current() instanceof NewChatActivity);
		// with nobody picked the start bar is hidden, and it refuses if reached
		assertEquals(View.GONE, device.current().findViewById(R.id.userlist_arrowLayer).getVisibility());
		device.click(R.id.userlist_arrowLayer);
		assertEquals("Need a target to start the chat!", ShadowToast.getTextOfLatestToast());
		assertTrue(device.current() instanceof NewChatActivity);

		pick("Carl Kim");
		device.click(R.id.userlist_arrowLayer);
		assertTrue(device.current() instanceof ThreadActivity);
		assertEquals("Carl Kim", device.title());
		type("Hi Carl");
		device.click(R.id.messaging_thread_submit);
		assertTrue(label("me: Hi Carl"), label("me: Hi Carl").startsWith("Delivered"));
		JsonObject mine = null;
		for (JsonElement t : carl.list("/topic"))
			if (t.getAsJsonObject().getAsJsonArray("users").size() == 2)
				mine = t.getAsJsonObject();
		assertEquals("Hi Carl", mine.getAsJsonObject("latest_message").get("body").getAsString());
	}

	/** The participants badge lists the members, one opens their details, and a contact is added. */
	@Test
	public void participants() {
		device.server.addUser("carl@example.com", "secret3", "Carl", "Kim");
		device.server.addUser("dan@example.com", "secret4", "Dan", "Cho");
		Member carl = new Member(device.server, "carl@example.com", "secret3");
		Member dan = new Member(device.server, "dan@example.com", "secret4");
		chat.chatWithAnn(dan, "Hey Ann");
		String group = groupWithAnn(bob, "Hi all", carl);
		device.signIn("ann@example.com", "secret1");
		open("Hi all");

		((View) device.current().findViewById(R.id.usernumbadge).getParent()).performClick();
		device.settle();
		assertTrue(device.current() instanceof ParticipantsActivity);
		assertEquals(Arrays.asList("Bob Ray", "Carl Kim"), participantNames());

		device.tapRow(participantRow("Bob Ray"));
		assertTrue(device.current() instanceof UserDetailsActivity);
		assertEquals("Bob Ray", ((TextView) device.current().findViewById(R.id.user_details_name)).getText().toString());
		device.back();

		device.click(R.id.add_participant);
		assertTrue(device.current() instanceof AddParticipantsActivity);
		pick("Dan Cho");
		device.click(R.id.userlist_arrowLayer);

		assertTrue(device.current() instanceof ParticipantsActivity);
		assertEquals(Arrays.asList("Bob Ray", "Carl Kim", "Dan Cho"), participantNames());
		assertEquals(4, bob.post("/topic/" + group).getAsJsonArray("users").size());
	}

	// ---- the other members ----

	private String groupWithAnn(Member member, String text, Member other) {
		String topic = member.openThread(String.valueOf(ann), other.id);
		member.send(topic, text);
		return topic;
	}

	/** Typing as the server would push it to Ann's phone: a GCM message with the "other" data. */
	private void pushTyping(String topic, boolean on) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(device.app.getPackageName())
				.setPackage(device.app.getPackageName())
				.putExtra("other", "{\"x\":" + (on ? 1 : 0) + ",\"a\":\"" + bob.id + "\",\"c\":\"" + topic + "\"}");
		// the typing icon animates for as long as it shows: frames come only as the clock moves on
		ShadowChoreographer.setPaused(true);
		device.app.sendBroadcast(push);
		device.settle();
		device.advance(Duration.ofMillis(100));
		device.advance(Duration.ofMillis(100));
	}

	// ---- Ann's screens ----

	/** Opens the thread whose inbox row shows the text. */
	private void open(String text) {
		device.tap(text);
		assertTrue(device.current() instanceof ThreadActivity);
	}

	private TextView input() {
		return (TextView) device.current().findViewById(R.id.messaging_thread_input);
	}

	private void type(String text) {
		input().setText(text);
		device.settle();
	}

	private ListView list() {
		return (ListView) device.current().findViewById(android.R.id.list);
	}

	/** The message bubbles on screen, top to bottom; Ann's own start with "me: ". */
	private List<String> bubbles() {
		List<String> out = new ArrayList<String>();
		for (int k = 0; k < list().getChildCount(); k++) {
			String bubble = bubble(list().getChildAt(k));
			if (bubble != null)
				out.add(bubble);
		}
		return out;
	}

	private static String bubble(View row) {
		if (row.getVisibility() != View.VISIBLE)
			return null;
		TextView own = (TextView) row.findViewById(R.id.messageText_self);
		TextView other = (TextView) row.findViewById(R.id.messageText_other);
		if (own.getVisibility() == View.VISIBLE)
			return "me: " + own.getText();
		return other.getVisibility() == View.VISIBLE ? other.getText().toString() : null;
	}

	private View rowOf(String bubble) {
		for (int k = 0; k < list().getChildCount(); k++)
			if (bubble.equals(bubble(list().getChildAt(k))))
				return list().getChildAt(k);
		throw new AssertionError("no row " + bubble + " in " + bubbles());
	}

	/** The line under a bubble: the delivery state and the time. */
	private String label(String bubble) {
		return ((TextView) rowOf(bubble).findViewById(R.id.threadRow_date)).getText().toString().trim();
	}

	/** A long press on the row, then the item of the context menu that opens. */
	private void contextMenu(String bubble, String item) {
		rowOf(bubble).performLongClick();
		device.settle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int k = 0; k < items.getCount(); k++) {
			if (item.equals(String.valueOf(((android.view.MenuItem) items.getItemAtPosition(k)).getTitle()))) {
				items.performItemClick(items.getChildAt(k), k, k);
				device.settle();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	private void confirm() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
	}

	/** Pulls the layout down from its top, as a finger does. */
	private void pullDown(View layout) {
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int y = 60; y <= 420; y += 60)
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 420, 0));
		device.settle();
	}

	/** Checks a contact in the contacts list (new chat, add participants). */
	private void pick(String name) {
		ListView contacts = (ListView) device.current().findViewById(android.R.id.list);
		for (int k = 0; k < contacts.getChildCount(); k++) {
			View row = contacts.getChildAt(k);
			if (name.equals(((TextView) row.findViewById(R.id.userlistRow_user)).getText().toString())) {
				((CheckBox) row.findViewById(R.id.userlistRow_chat)).performClick();
				device.settle();
				return;
			}
		}
		throw new AssertionError("no contact " + name + " on " + Device.describe(device.current()));
	}

	private List<String> participantNames() {
		ListView rows = (ListView) device.current().findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		for (int k = 0; k < rows.getChildCount(); k++)
			out.add(((TextView) rows.getChildAt(k).findViewById(R.id.participant_name)).getText().toString());
		out.sort(null);
		return out;
	}

	private View participantRow(String name) {
		ListView rows = (ListView) device.current().findViewById(android.R.id.list);
		for (int k = 0; k < rows.getChildCount(); k++)
			if (name.equals(((TextView) rows.getChildAt(k).findViewById(R.id.participant_name)).getText().toString()))
				return rows.getChildAt(k);
		throw new AssertionError("no participant " + name);
	}
}
