/*
 * Checks the conversation screen's rules under Robolectric in two ways. Some tests write
 * MessageInfo rows for thread "T" straight into the app database, then draw them through a
 * ThreadAdapter fed by ThreadIteratorLoader's iterator, and read each row's status line and date
 * header. Others drive the whole app through Device against the chat server replacement, and check
 * the server requests, database rows and list contents that result. Each test gets its own Device,
 * and tearDown shuts it down. The UserInfo fields are shared by every call to rows() within a
 * test, so changing one, as with setAlive, changes the later drawings.
 */
package com.evdavex.smugchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.InboxRow;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.provider.ThreadIteratorLoader;
import com.evdavex.smugchat.ui.activity.NewChatActivity;
import com.evdavex.smugchat.ui.activity.ThreadActivity;
import com.evdavex.smugchat.ui.adapter.ThreadAdapter;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.CloseableIterator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the conversation jobs rest on: the thread's rows, its pages, gap filling, deletes, redraws. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConversationRulesTest {
	/**
	 * JUnit makes a new instance for each test method, so each test starts its own server and app
	 * state here and releases them in tearDown.
	 */
	private final Device device = new Device();
	/**
	 * ann's id is passed to ThreadAdapter as the viewer, so only messages whose sender id is "1"
	 * get a delivery status line.
	 */
	private final UserInfo ann = user("1", "Ann", "Lee");
	private final UserInfo bob = user("2", "Bob", "Ray");
	private final UserInfo carl = user("3", "Carl", "Kim");

	@After
	public void tearDown() {
		device.shutdown();
	}

	/** The line under a message: Ann's own show Sending, Delivered, Read by (names in a group) or nothing when failed. */
	@Test
	public void deliveryLabels() throws Exception {
		// The five sends fall at t, t+2 s, t+3 s, t+4 s and t+5 s, so the rows come out in the
		// order saved, indexes 0 to 4.
		long t = System.currentTimeMillis() - 600000;
		save(message("T:1", ann, t, "read"), message("T:2", ann, t + 2000, "not yet read"),
				pending(message("T:3x", ann, t + 3000, "on its way")), failed(message("T:4x", ann, t + 4000, "lost")),
				message("T:5", bob, t + 5000, "from Bob"));
		// Read times: bob read at t+1500, which is after T:1 (t) but before T:2 (t+2000). So row 0
		// counts as read and row 1 only as delivered. ann's own read time does not make her
		// messages read.
		Map<UserInfo, Long> pair = new HashMap<UserInfo, Long>();
		pair.put(ann, t + 9000);
		pair.put(bob, t + 1500);
		List<View> rows = rows(pair);
		assertTrue(label(rows.get(0)), label(rows.get(0)).startsWith("Read by "));
		assertTrue(label(rows.get(1)), label(rows.get(1)).startsWith("Delivered "));
		// A pending message shows Sending and keeps its fail marker hidden.
		assertTrue(label(rows.get(2)), label(rows.get(2)).startsWith("Sending "));
		assertEquals(View.GONE, rows.get(2).findViewById(R.id.fail_message).getVisibility());
		// A failed message shows the fail marker and no status. Row 4 is bob's, so it has no
		// status line at all.
		assertEquals(View.VISIBLE, rows.get(3).findViewById(R.id.fail_message).getVisibility());
		assertFalse(label(rows.get(3)).matches(".*(Sending|Delivered|Read by).*"));
		assertFalse(label(rows.get(4)).matches(".*(Sending|Delivered|Read by).*"));

		// a group names its readers; a member who left reads no more
		Map<UserInfo, Long> group = new HashMap<UserInfo, Long>(pair);
		group.put(bob, t + 9000);
		group.put(carl, t + 9000);
		String names = label(rows(group).get(1));
		assertTrue(names, names.startsWith("Read by: ") && names.contains("Bob") && names.contains("Carl"));
		// These are the same objects used as keys in group. Once both readers are marked not
		// alive, no live member has read row 1, and it falls back to Delivered.
		carl.setAlive(false);
		bob.setAlive(false);
		assertTrue(label(rows(group).get(1)).startsWith("Delivered "));
	}

	/** A date header starts the thread and each new day, messages just after midnight included. */
	@Test
	public void dateHeaders() throws Exception {
		// "midnight" is today at 00:30 local time. The sends fall at 09:30 and 10:30 yesterday,
		// then 00:30 and 08:30 today, so headers are expected on rows 0 and 2 only.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 30);
		long midnight = today.getTimeInMillis();
		long day = 24 * 3600 * 1000L;
		save(message("T:1", bob, midnight - day + 9 * 3600000, "yesterday morning"),
				message("T:2", ann, midnight - day + 10 * 3600000, "yesterday later"),
				message("T:3", bob, midnight, "just after midnight"), message("T:4", ann, midnight + 8 * 3600000, "this morning"));
		List<View> rows = rows(new HashMap<UserInfo, Long>());
		// The expected header text is the full weekday, month name and day number in the default
		// locale.
		SimpleDateFormat section = new SimpleDateFormat("EEEE, MMMM d");
		assertEquals(section.format(new Date(midnight - day)), header(rows.get(0)));
		assertNull(header(rows.get(1)));
		assertEquals(section.format(new Date(midnight)), header(rows.get(2)));
		assertNull(header(rows.get(3)));
	}

	/** The thread's iterator: its messages only, oldest first, read at any position, also by a second adapter on it. */
	@Test
	public void iteratorOrderAndPaging() throws Exception {
		// The rows are saved out of time order, and U:1 is in another thread with the same time as
		// T:2. The loader must drop U:1 and sort the rest by send time.
		long t = System.currentTimeMillis();
		save(message("T:3", bob, t + 3000, "third"), message("T:1", ann, t + 1000, "first"),
				message("U:1", bob, t + 2000, "other thread"), message("T:2", bob, t + 2000, "second"));
		ThreadIteratorLoader loader = loader();
		CloseableIterator<MessageInfo> messages = loader.loadInBackground();
		// The loader reports the newest of T's messages once loadInBackground has run.
		assertEquals("third", loader.getLatestMessage().getBody());
		ThreadAdapter first = new ThreadAdapter(device.app, ann.getId(), new HashMap<UserInfo, Long>(), messages);
		assertEquals(3, first.getCount());
		// Reading index 2 first, then 0, then 1, shows that the adapter can move back and forth
		// over the iterator.
		assertEquals("third", first.getItem(2).getBody());
		assertEquals("first", first.getItem(0).getBody());
		assertEquals("second", first.getItem(1).getBody());
		// Leaves the shared iterator at its last row before the second adapter reads it from the
		// start.
		first.getItem(2);
		// ThreadActivity.setUsers builds a new adapter on the iterator the old one has moved
		ThreadAdapter second = new ThreadAdapter(device.app, ann.getId(), new HashMap<UserInfo, Long>(), messages);
		assertEquals("first", second.getItem(0).getBody());
		assertEquals("second", second.getItem(1).getBody());
		assertEquals("third", second.getItem(2).getBody());
	}

	/**
	 * Gaps in the ids n of "topic:n" are asked for once, between the neighbours' send times: here Bob
	 * deleted two messages after sending them.
	 */
	@Test
	public void gapFillingFromMessageIds() {
		// Before the screen opens, the phone sends "one" and "two" to the thread it returns.
		ChatSteps chat = new ChatSteps(device);
		Member bobPhone = chat.bob;
		String topic = chat.chatWithAnn(bobPhone, "one", "two");
		device.signIn("ann@example.com", "secret1");
		device.start(new Intent(device.app, ThreadActivity.class).putExtra(ThreadActivity.THREAD_ID, topic));

		// These three sends become the thread's messages 3, 4 and 5, and 3 and 4 are then deleted
		// on the server.
		for (String text : new String[] { "three", "four", "five" })
			bobPhone.send(topic, text);
		bobPhone.post("/message/" + topic + ":3/delete");
		bobPhone.post("/message/" + topic + ":4/delete");
		String five = null;
		// The loop keeps the send_date of the last message listed, which is "five". Cutting at '.'
		// keeps only the whole seconds, so the check doesn't depend on fractions of a second.
		for (JsonElement m : bobPhone.post("/topic/" + topic).getAsJsonArray("messages"))
			five = m.getAsJsonObject().get("send_date").getAsString();
		String asked = five.substring(0, five.indexOf('.'));
		// Three 31-second steps let the app's periodic poll run several times. The gap must still
		// be asked for exactly once.
		for (int poll = 0; poll < 3; poll++)
			device.advance(Duration.ofSeconds(31));
		assertEquals(1, count(topic, asked));
		// Only "one", "two" and "five" remain in the list.
		assertEquals(3, ((ListView) device.current().findViewById(android.R.id.list)).getAdapter().getCount());
	}

	/**
	 * Deleting: the server refuses Bob's message to Ann, which stays; Ann's own goes and leaves the
	 * thread; her last message takes the thread and its inbox row with it.
	 */
	@Test
	public void whatDeleteLeaves() throws Exception {
		ChatSteps chat = new ChatSteps(device);
		int carlId = device.server.addUser("carl@example.com", "secret3", "Carl", "Kim");
		Member bobPhone = chat.bob;
		// Opens a second thread, between the phone's user, ann and carl. The deletes later must
		// leave its inbox row alone.
		bobPhone.openThread(String.valueOf(chat.ann), String.valueOf(carlId));
		String topic = chat.chatWithAnn(bobPhone, "Hi Ann");
		device.signIn("ann@example.com", "secret1");
		ThreadActivity thread = (ThreadActivity) device.start(new Intent(device.app, ThreadActivity.class).putExtra(ThreadActivity.THREAD_ID, topic));
		send("mine");

		// The server refuses to delete another user's message, so the stored row is kept.
		thread.deleteMessage(stored("Hi Ann"));
		device.settle();
		assertNotNull(stored("Hi Ann"));
		thread.deleteMessage(stored("mine"));
		device.settle();
		assertNull(stored("mine"));
		assertEquals("Hi Ann", bobPhone.latestMessage(topic).get("body").getAsString());
		// Deleting one of several messages keeps the thread and its single inbox row.
		assertNotNull(db().getThreadDao().queryForId(topic));
		assertEquals(1, db().getDao(InboxRow.class).queryForEq(InboxRow.DB_THREAD_ID, topic).size());

		device.start(new Intent(device.app, NewChatActivity.class));
		((NewChatActivity) device.current()).selectUsers(db().getUserDao().queryForId(String.valueOf(carlId)));
		device.settle();
		thread = device.current();
		String alone = thread.getIntent().<ThreadInfo>getParcelableExtra(ThreadActivity.THREAD_ARG).getId();
		send("only me");
		thread.deleteMessage(stored("only me"));
		device.settle();
		// Deleting the only message closes the screen and removes both the thread and its inbox
		// row. The other thread's inbox row stays.
		assertTrue(thread.isFinishing());
		assertNull(db().getThreadDao().queryForId(alone));
		assertEquals(0, db().getDao(InboxRow.class).queryForEq(InboxRow.DB_THREAD_ID, alone).size());
		assertEquals(1, db().getDao(InboxRow.class).queryForEq(InboxRow.DB_THREAD_ID, topic).size());
	}

	/** An upload's progress redraws the thread it belongs to, and no other. */
	@Test
	public void uploadProgressRedrawsItsThread() {
		ChatSteps chat = new ChatSteps(device);
		String topic = chat.chatWithAnn(chat.bob, "Hi Ann");
		device.signIn("ann@example.com", "secret1");
		device.start(new Intent(device.app, ThreadActivity.class).putExtra(ThreadActivity.THREAD_ID, topic));
		ListAdapter shown = ((ListView) device.current().findViewById(android.R.id.list)).getAdapter();
		final int[] redraws = { 0 };
		// Counts each notifyDataSetChanged on the adapter that is shown.
		shown.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});

		// Progress for a thread id that is not open must not redraw anything. The same progress
		// for the open thread redraws exactly once.
		SmugApplication.getInstance().updateMediaUploadProgress(attachment("elsewhere"), 0.5);
		device.settle();
		assertEquals(0, redraws[0]);
		SmugApplication.getInstance().updateMediaUploadProgress(attachment(topic), 0.5);
		device.settle();
		assertEquals(1, redraws[0]);
	}

	// ---- helpers ----

	private static UserInfo user(String id, String first, String last) {
		UserInfo u = new UserInfo();
		u.setId(id);
		u.setFirstName(first);
		u.setLastName(last);
		u.setAlive(true);
		return u;
	}

	private static MessageInfo message(String id, UserInfo sender, long sent, String body) {
		MessageInfo m = new MessageInfo();
		m.setId(id);
		// The thread id is the part before the first ':', so "T:3x" belongs to "T". An id without
		// ':' makes substring throw.
		m.setThreadId(id.substring(0, id.indexOf(':')));
		m.setSenderId(sender.getId());
		m.setSentTs(sent);
		m.setBody(body);
		m.setPending(false);
		m.setFailed(false);
		m.setMessageType(MessageInfo.MessageType.TEXT);
		return m;
	}

	private static MessageInfo pending(MessageInfo m) {
		m.setPending(true);
		return m;
	}

	private static MessageInfo failed(MessageInfo m) {
		m.setFailed(true);
		return m;
	}

	private static AttachmentInfo attachment(String threadId) {
		AttachmentInfo a = new AttachmentInfo();
		a.setThreadId(threadId);
		// The message id is derived from the thread id, so attachments for different threads never
		// share one.
		a.setMessageId(threadId + "m-1");
		a.setPhotoPath("/sdcard/picture.jpg");
		return a;
	}

	private static com.evdavex.smugchat.info.db.DbHelper db() {
		return SmugApplication.getInstance().getDb();
	}

	private static void save(MessageInfo... messages) throws Exception {
		// Each row is inserted through the DAO in argument order. The order doesn't matter,
		// because the loader sorts by send time.
		for (MessageInfo m : messages)
			db().getMessageDao().create(m);
	}

	private ThreadIteratorLoader loader() {
		ThreadInfo thread = new ThreadInfo();
		// Only the id is set. The loader selects messages by this id.
		thread.setId("T");
		return new ThreadIteratorLoader(device.app, SmugApplication.getInstance().getDbSpool(), thread);
	}

	/** Thread T's rows as ThreadAdapter draws them for Ann, with these members and their read times. */
	private List<View> rows(Map<UserInfo, Long> members) {
		// Each call builds a new loader and adapter. Passing a null convertView inflates a new row
		// for each position, so no row's views are reused for another.
		ThreadAdapter adapter = new ThreadAdapter(device.app, ann.getId(), members, loader().loadInBackground());
		FrameLayout parent = new FrameLayout(device.app);
		List<View> rows = new ArrayList<View>();
		for (int k = 0; k < adapter.getCount(); k++)
			rows.add(adapter.getView(k, null, parent));
		return rows;
	}

	private static String label(View row) {
		// Returns the trimmed text of the row's status and time line.
		return ((TextView) row.findViewById(R.id.threadRow_date)).getText().toString().trim();
	}

	private static String header(View row) {
		TextView header = (TextView) row.findViewById(R.id.threadRow_rowHeader);
		// Returns null for a header that is hidden, so a row with no day change reads as null.
		return header.getVisibility() == View.VISIBLE ? header.getText().toString() : null;
	}

	/** Types and sends a text in the open thread. */
	private void send(String text) {
		((TextView) device.current().findViewById(R.id.messaging_thread_input)).setText(text);
		// Settles between typing and clicking, so that watchers reacting to the text have run
		// before the submit.
		device.settle();
		device.current().findViewById(R.id.messaging_thread_submit).performClick();
		device.settle();
	}

	private static MessageInfo stored(String body) throws Exception {
		List<MessageInfo> found = db().getMessageDao().queryForEq(MessageInfo.BODY_FIELD, body);
		// Returns the first row with that body, or null. The bodies used in these tests are
		// unique.
		return found.isEmpty() ? null : found.get(0);
	}

	/** The gap-filling requests for the topic: a latest_ts from that second, and a since_ts other than the paging's. */
	private int count(String topic, String second) {
		int n = 0;
		// Paging requests carry since_ts "-86400" and are left out. Only requests whose latest_ts
		// starts with the given second are counted.
		for (Map<String, String> r : device.server.received("/topic/" + topic))
			if (r.containsKey("latest_ts") && r.get("latest_ts").startsWith(second) && !"-86400".equals(r.get("since_ts")))
				n++;
		return n;
	}
}
