package com.evdavex.smugchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.activity.IntroActivity;
import com.evdavex.smugchat.ui.activity.NewChatActivity;
import com.evdavex.smugchat.ui.activity.ProfileActivity;
import com.evdavex.smugchat.ui.activity.SplashActivity;
import com.evdavex.smugchat.ui.activity.ThreadActivity;
import com.evdavex.smugchat.ui.element.RedeemHistoryView;
import com.evdavex.smugchat.ui.frag.EarnFragment;
import com.evdavex.smugchat.ui.frag.RedeemFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home screen with its tabs and shared-media banner, the inbox, the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HomeJobsTest.FrameworkTabHost.class, HomeJobsTest.FrameworkTabSpec.class})
public class HomeJobsTest {
	private final Device device = new Device();
	private final String alice = String.valueOf(device.server.addUser("alice@example.com", "secret", "Alice", "Smith"));
	private final String bob = String.valueOf(device.server.addUser("bob@example.com", "secret", "Bob", "Jones"));
	private final String carol = String.valueOf(device.server.addUser("carol@example.com", "secret", "Carol", "White"));

	@After
	public void tearDown() {
		device.shutdown();
	}

	/** Home holds the two tabs over the pager; pictures shared in show in the banner and go to the chat tapped. */
	@Test
	public void homeShowsTheTabsAndTheSharedPictures() throws Exception {
		Member bobs = phone("bob@example.com");
		String topic = bobs.openThread(alice);
		bobs.send(topic, "Send me the beach");
		Activity home = device.signIn("alice@example.com", "secret");
		assertEquals(HomeActivity.class, home.getClass());
		assertEquals("Recent chats", tabTitle(home, 0).getText().toString());
		assertEquals("Invite friends", tabTitle(home, 1).getText().toString());
		assertEquals(0, ((ViewPager) home.findViewById(R.id.NewTabContacts_pager)).getCurrentItem());
		assertFalse(home.findViewById(R.id.photoinsertfield).isShown());

		// Another app shares a picture of the gallery into this one.
		Uri picture = Gallery.add(device.app, Gallery.picture("beach.jpg", 40, 30, 0xff3366cc, 0), "Camera", 100, "image/jpeg");
		home = device.start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture)
				.setClassName(device.app, SplashActivity.class.getName()));
		View banner = home.findViewById(R.id.photoinsertfield);
		assertTrue(banner.isShown());

		rows(home).get(0).performClick();
		device.settle();
		assertEquals(ThreadActivity.class, device.current().getClass());
		assertFalse(banner.isShown());
		// The thread sends what it was handed: a picture message of Alice's in Bob's chat.
		assertEquals(1, query("SELECT COUNT(*) FROM message WHERE thread_id=? AND sender_id=? AND message_type='IMAGE'", topic, alice));
	}

	/** The threads on the server show newest first, each with its last message. */
	@Test
	public void inboxShowsTheServersThreadsNewestFirst() throws Exception {
		Member bobs = phone("bob@example.com");
		Member carols = phone("carol@example.com");
		String withBob = bobs.openThread(alice);
		bobs.send(withBob, "Lunch?");
		carols.send(carols.openThread(alice), "Hi Alice");
		bobs.send(withBob, "At noon then");

		Activity home = device.signIn("alice@example.com", "secret");
		assertEquals(List.of("Bob: At noon then", "Carol: Hi Alice"), rowTexts(home));
	}

	/** A tap opens that thread; "new chat" opens NewChatActivity. */
	@Test
	public void aTapOpensThatThread() throws Exception {
		Member bobs = phone("bob@example.com");
		Member carols = phone("carol@example.com");
		bobs.send(bobs.openThread(alice), "From Bob");
		String withCarol = carols.openThread(alice);
		carols.send(withCarol, "From Carol");

		Activity home = device.signIn("alice@example.com", "secret");
		rows(home).get(0).performClick();
		device.settle();
		ThreadActivity thread = device.current();
		assertTrue(Device.describe(thread).contains("From Carol"));
		assertFalse(Device.describe(thread).contains("From Bob"));

		device.back();
		device.click(R.id.inbox_new_chat);
		assertEquals(NewChatActivity.class, device.current().getClass());
	}

	/** Each drawer item opens its page or screen; Log out ends the session. */
	@Test
	public void drawerItemsOpenTheirScreensAndLogOutEndsTheSession() throws Exception {
		device.server.addUser("+12025550143", "secret", "Dana", "Lee");
		Activity home = device.signIn("2025550143", "secret");

		tapDrawerItem(home, "Earn points");
		assertTrue(fragmentShown(home, EarnFragment.class));
		assertEquals("Earn points", ((HomeActivity) home).getSupportActionBar().getTitle().toString());

		tapDrawerItem(home, "Redeem");
		assertTrue(fragmentShown(home, RedeemFragment.class));
		assertFalse(fragmentShown(home, EarnFragment.class));

		tapDrawerItem(home, "Redeem history");
		assertTrue(viewShown(home, RedeemHistoryView.class));

		tapDrawerItem(home, "Profile");
		assertEquals(ProfileActivity.class, device.current().getClass());
		device.back();
		assertEquals(home, device.current());

		String session = SmugApplication.getInstance().getSessionToken();
		tapDrawerItem(home, "Log out");
		assertEquals(IntroActivity.class, device.current().getClass());
		assertEquals(401, Member.request(device.server, "/user", session).status());
		device.launch();
		assertEquals(IntroActivity.class, device.current().getClass());
	}

	/**
	 * A row is named after the other members (never the user) and shows the last sender's picture,
	 * the other member's when the user wrote last, the plain contact icon when there is none, and
	 * the group icon for a larger group.
	 */
	@Test
	public void rowNamesAndIcons() throws Exception {
		device.server.addUser("dan@example.com", "secret", "Dan", "Brown");
		Member alices = phone("alice@example.com");
		Member bobs = phone("bob@example.com");
		Member carols = phone("carol@example.com");
		Member dans = phone("dan@example.com");
		alices.post("/user/update", "image_url", device.server.baseUrl() + "/art/alice.png");
		bobs.post("/user/update", "image_url", device.server.baseUrl() + "/art/bob.png");
		String group = dans.openThread(alice, bob, carol);
		dans.send(group, "Party at mine");
		carols.send(carols.openThread(alice), "No picture here");
		String withBob = bobs.openThread(alice);
		bobs.send(withBob, "Nice one");
		alices.send(withBob, "Thanks!");

		Activity home = device.signIn("alice@example.com", "secret");
		List<View> rows = rows(home);
		assertEquals("Bob: Thanks!", rowText(rows.get(0)));
		assertIconColour(colourOf(device.server.baseUrl() + "/art/bob.png"), rows.get(0));
		assertEquals("Carol: No picture here", rowText(rows.get(1)));
		assertIconColour(centreColour(BitmapFactory.decodeResource(home.getResources(), R.drawable.contact_chat_icon)), rows.get(1));
		String groupName = rowText(rows.get(2));
		assertTrue(groupName, groupName.matches("(Bob|Carol|Dan), (Bob|Carol|Dan), (Bob|Carol|Dan): Party at mine"));
		assertIconColour(centreColour(BitmapFactory.decodeResource(home.getResources(), R.drawable.group_chat)), rows.get(2));
	}

	/**
	 * The badge counts the others' messages since the thread was last viewed (since login when it
	 * never was), not the user's own; viewing the thread clears it.
	 */
	@Test
	public void badgeCountsUnreadMessages() throws Exception {
		Member alices = phone("alice@example.com");
		Member bobs = phone("bob@example.com");
		Member carols = phone("carol@example.com");
		String withBob = bobs.openThread(alice);
		bobs.send(withBob, "Before you logged in");
		String withCarol = carols.openThread(alice);
		carols.send(withCarol, "Hello");

		Activity home = device.signIn("alice@example.com", "secret");
		assertEquals(List.of("Carol: Hello", "Bob: Before you logged in"), rowTexts(home));
		assertEquals(List.of(0, 0), badges(home));

		// While Alice is in Carol's chat, Bob writes twice and she answers from her other phone.
		rows(home).get(0).performClick();
		device.settle();
		bobs.send(withBob, "One");
		bobs.send(withBob, "Two");
		alices.send(withBob, "Mine");
		device.back();
		device.advance(Duration.ofSeconds(2));
		assertEquals(List.of("Bob: Mine", "Carol: Hello"), rowTexts(home));
		assertEquals(List.of(2, 0), badges(home));

		rows(home).get(0).performClick();
		device.settle();
		device.back();
		assertEquals(List.of(0, 0), badges(home));
	}

	/** A long press offers to delete the thread: cancel keeps it; delete takes it off the inbox and off the server's list. */
	@Test
	public void longPressDeletesTheThread() throws Exception {
		Member alices = phone("alice@example.com");
		Member bobs = phone("bob@example.com");
		bobs.send(bobs.openThread(alice), "Delete me");
		Member carols = phone("carol@example.com");
		carols.send(carols.openThread(alice), "Keep me");

		Activity home = device.signIn("alice@example.com", "secret");
		rows(home).get(1).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete this chat?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		device.settle();
		assertEquals(List.of("Carol: Keep me", "Bob: Delete me"), rowTexts(home));

		rows(home).get(1).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
		assertEquals(List.of("Carol: Keep me"), rowTexts(home));
		assertEquals(1, alices.list("/topic").size());
	}

	/**
	 * The tabs move the pager and the pager the tabs; Back goes from the invite tab to the inbox,
	 * closes an open drawer, leaves a drawer page for home, and only then leaves the app.
	 */
	@Test
	public void tabsAndBack() throws Exception {
		Activity home = device.signIn("alice@example.com", "secret");
		ViewPager pager = (ViewPager) home.findViewById(R.id.NewTabContacts_pager);
		TabHost tabs = (TabHost) home.findViewById(R.id.tab_host);

		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		device.settle();
		assertEquals(1, pager.getCurrentItem());
		assertNull(actionItem(home, 220));
		assertTrue(actionItem(home, 110) != null);
		int green = home.getResources().getColor(R.color.new_smug_green);
		assertEquals(green, tabBackground(tabs, 1));
		assertEquals(home.getResources().getColor(android.R.color.white), tabBackground(tabs, 0));

		device.back();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(0, tabs.getCurrentTab());
		assertEquals(green, tabBackground(tabs, 0));
		assertTrue(actionItem(home, 220) != null);
		swipeLeft(pager);
		assertEquals(1, tabs.getCurrentTab());
		device.back();

		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.home_drawer);
		openDrawer(home);
		device.back();
		device.advance(Duration.ofSeconds(1));
		device.frame();
		assertFalse(drawer.isDrawerOpen(home.findViewById(R.id.home_drawer_list)));
		assertEquals(home, device.current());

		tapDrawerItem(home, "Redeem");
		device.back();
		assertFalse(fragmentShown(home, RedeemFragment.class));
		assertTrue(home.findViewById(R.id.inbox_new_chat).isShown());
		assertEquals("SmugChat", ((HomeActivity) home).getSupportActionBar().getTitle().toString());

		device.back();
		assertNull(device.current());
	}

	// ---- the screen as the user reads it ----

	private static TextView tabTitle(Activity home, int tab) {
		TabWidget widget = ((TabHost) home.findViewById(R.id.tab_host)).getTabWidget();
		return (TextView) widget.getChildTabViewAt(tab).findViewById(android.R.id.title);
	}

	/** The action bar's button for a menu item, or null when the bar shows none. */
	private static View actionItem(Activity activity, int itemId) {
		List<View> all = new ArrayList<View>();
		all.add(activity.getWindow().getDecorView());
		for (int i = 0; i < all.size(); i++) {
			View v = all.get(i);
			if (v instanceof ActionMenuItemView && v.isShown()
					&& ((ActionMenuItemView) v).getItemData().getItemId() == itemId)
				return v;
			if (v instanceof ViewGroup)
				for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
					all.add(((ViewGroup) v).getChildAt(k));
		}
		return null;
	}

	/** A finger's quick swipe from right to left across the view. */
	private void swipeLeft(View view) {
		long start = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f, from = view.getWidth() * 0.9f, to = view.getWidth() * 0.1f;
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int k = 1; k <= 5; k++)
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * k, MotionEvent.ACTION_MOVE, from + (to - from) * k / 5, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, to, y, 0));
		device.settle();
	}

	private static int tabBackground(TabHost tabs, int tab) {
		return ((ColorDrawable) tabs.getTabWidget().getChildTabViewAt(tab).getBackground()).getColor();
	}

	private static List<View> rows(Activity home) {
		ListView list = (ListView) home.findViewById(android.R.id.list);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	/** "Name: last message". */
	private static String rowText(View row) {
		return ((TextView) row.findViewById(R.id.inboxRow_username)).getText() + ": "
				+ ((TextView) row.findViewById(R.id.inboxRow_lastMessage)).getText();
	}

	private static List<String> rowTexts(Activity home) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(home))
			texts.add(rowText(row));
		return texts;
	}

	/** Each row's unread count as shown; 0 when its badge is hidden. */
	private static List<Integer> badges(Activity home) {
		List<Integer> counts = new ArrayList<Integer>();
		for (View row : rows(home)) {
			View badge = row.findViewById(R.id.inboxRow_badge);
			counts.add(badge.isShown() ? Integer.valueOf(((TextView) badge.findViewById(R.id.badge_num)).getText().toString()) : 0);
		}
		return counts;
	}

	/** The colour in the middle of a row's icon, once Picasso has put it there. */
	/** Waits for the row's icon to show that colour: a recycled row shows its last icon until the new one loads. */
	private void assertIconColour(int expected, View row) {
		ImageView icon = (ImageView) row.findViewById(R.id.loadingImage_image);
		device.await(() -> icon.getDrawable() instanceof BitmapDrawable && centreColour(((BitmapDrawable) icon.getDrawable()).getBitmap()) == expected);
	}

	private static int centreColour(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static int colourOf(String pictureUrl) throws IOException {
		try (InputStream in = new URL(pictureUrl).openStream()) {
			return centreColour(BitmapFactory.decodeStream(in));
		}
	}

	private static boolean fragmentShown(Activity home, Class<?> type) {
		for (Fragment f : ((HomeActivity) home).getSupportFragmentManager().getFragments())
			if (type.isInstance(f) && f.getView() != null && f.getView().isShown())
				return true;
		return false;
	}

	private static boolean viewShown(Activity home, Class<? extends View> type) {
		ViewGroup content = (ViewGroup) home.findViewById(R.id.home_content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (type.isInstance(content.getChildAt(i)) && content.getChildAt(i).isShown())
				return true;
		return false;
	}

	/**
	 * Menu item 220 (the action bar's drawer toggle), after any drawer motion has come to rest,
	 * then the time the drawer takes to slide open.
	 */
	private void openDrawer(Activity home) {
		device.advance(Duration.ofSeconds(1));
		device.frame();
		actionItem(home, 220).performClick();
		device.advance(Duration.ofSeconds(1));
		device.frame();
		assertTrue(((DrawerLayout) home.findViewById(R.id.home_drawer)).isDrawerOpen(home.findViewById(R.id.home_drawer_list)));
	}

	/** Opens the drawer and taps its row with the label. */
	private void tapDrawerItem(Activity home, String label) {
		openDrawer(home);
		device.tap(home.findViewById(R.id.home_drawer_list), label);
		device.advance(Duration.ofSeconds(1));
		if (device.current() == home)
			device.frame();
	}

	/** A member's app on another phone, logged in. */
	private Member phone(String email) {
		return new Member(device.server, email, "secret");
	}

	private long query(String sql, String... args) {
		Cursor c = SmugApplication.getInstance().getDb().getReadableDatabase().rawQuery(sql, args);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	// ---- the device's parts Robolectric leaves out ----

	/** The framework's own TabHost, with its tab views (Robolectric's default shadow keeps none). */
	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}
}
