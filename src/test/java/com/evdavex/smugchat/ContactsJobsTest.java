package com.evdavex.smugchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.activity.SmugSearchActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Contact sync with the address book, the invite friends tab and search, against the chat
 * server replacement, each from the app's start with a small address book of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsJobsTest {
	private final Device device = new Device();

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		simCountry("us");
	}

	@After
	public void tearDown() {
		device.shutdown();
	}

	/** Signing in syncs the address book: the contacts on the app are saved, their hashes kept. */
	@Test
	public void signInFindsTheContactsOnTheApp() throws Exception {
		device.server.addUser("+12025550101", "secret", "Sam", "Self");
		String ann = String.valueOf(device.server.addUser("+12025550102", "pw", "Ann", "Lee"));
		String eve = String.valueOf(device.server.addUser("eve@example.com", "pw", "Eve", "Moss"));
		addContact("Ann Lee", "(202) 555-0102");
		addContact("Bob Ray", "202-555-0103", "bob@example.com");
		addContact("Eve Moss", null, "eve@example.com");

		device.signIn("+12025550101", "secret");
		waitForSync();

		SmugApplication app = SmugApplication.getInstance();
		assertEquals(Arrays.asList("Ann Lee", "Eve Moss"), savedUsers(ann, eve));
		assertTrue(app.existsInContactHash("+12025550102"));
		assertTrue(app.existsInContactHash("+12025550103"));
		assertTrue(app.existsInContactHash("eve@example.com"));
		assertFalse(app.existsInContactHash("+12025550199"));
		assertEquals(2, app.getTotalContactsFoundCount(SmugApplication.NUMBER_OF_PHONES));
		assertEquals(2, app.getTotalContactsFoundCount(SmugApplication.NUMBER_OF_EMAILS));
	}

	/** The invite tab lists the contacts not on the app with their points; two are invited. */
	@Test
	public void inviteTabInvitesByTextAndMail() throws Exception {
		device.server.addUser("+12025550101", "secret", "Sam", "Self");
		device.server.addUser("+12025550102", "pw", "Ann", "Lee");
		addContact("Ann Lee", "(202) 555-0102");
		addContact("Bob Ray", "202-555-0103");
		addContact("Cat Fox", null, "cat@example.com");
		HomeActivity home = startAgain("+12025550101", "secret");
		ListView list = inviteTab(home);
		assertEquals(Arrays.asList("Bob Ray: 100 points per text invite", "Cat Fox: no points for email invites"), shownRows(list));

		clickRow(list, "Bob Ray");
		clickRow(list, "Cat Fox");
		assertEquals("100 points", ((TextView) home.findViewById(R.id.friendlist_points)).getText().toString());
		assertEquals(2, list.getCheckedItemCount());
		home.findViewById(R.id.friendlist_arrowLayer).performClick();
		device.settle();

		Intent sms = external(Intent.ACTION_VIEW);
		assertEquals("+12025550103", sms.getData().getSchemeSpecificPart());
		assertEquals("Chat with me on SmugChat: https://m.app.example/user/try", sms.getStringExtra("sms_body"));
		Intent mail = external(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "cat@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(0, list.getCheckedItemCount());
		// The server kept the invite: Bob joining by that number earns the user the invite's points.
		int before = serverPoints();
		device.server.addUser("+12025550103", "pw", "Bob", "Ray");
		assertEquals(before + 100, serverPoints());
	}

	/** Android search finds contacts with points; one is invited from the results; history is cleared. */
	@Test
	public void searchFindsAndInvitesAContact() throws Exception {
		device.server.addUser("+12025550101", "secret", "Sam", "Self");
		addContact("Bob Ray", "202-555-0103");
		addContact("Dan Cole", "202-555-0104");
		device.signIn("+12025550101", "secret");
		waitForSync();

		SmugSearchActivity search = (SmugSearchActivity) device.start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bo"));
		ListView list = search.getListView();
		assertEquals(Collections.singletonList("Bob Ray: 50 points per invite"), shownRows(list));
		clickRow(list, "Bob Ray");
		assertEquals("50 points", ((TextView) search.findViewById(R.id.searchlist_points)).getText().toString());
		search.findViewById(R.id.searchlist_arrowGroup).performClick();
		device.settle();
		assertEquals("(202) 555-0103", external(Intent.ACTION_VIEW).getData().getSchemeSpecificPart());
		int before = serverPoints();
		device.server.addUser("+12025550103", "pw", "Bob", "Ray");
		assertEquals(before + 100, serverPoints());

		waitUntil(() -> !recentQueries().isEmpty());
		assertEquals(Collections.singletonList("bo"), recentQueries());
		search.findViewById(R.id.searchlist_clearHistory).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertEquals(Collections.emptyList(), recentQueries());
	}

	/** The invite tab's rules: the rows hidden (app users, self, invalid numbers, emails of people with a phone) and the points per row. */
	@Test
	public void inviteTabHidesWhoNeedsNoInvite() throws Exception {
		device.server.addUser("sam@example.com", "secret", "Sam", "Self");
		device.server.addUser("+12025550102", "pw", "Ann", "Lee");
		addContact("Ann Lee", "(202) 555-0102");
		addContact("Bob Ray", "202-555-0103", "bob@example.com");
		addContact("Cat Fox", null, "cat@example.com");
		addContact("Nobody", "n/a");
		addContact("Sam Self", null, "sam@example.com");
		HomeActivity home = startAgain("sam@example.com", "secret");
		assertEquals(Arrays.asList("Bob Ray: 100 points per text invite", "Cat Fox: no points for email invites"),
				shownRows(inviteTab(home)));
	}

	/** The invite tab's rules: the selection total, the search box filter and the letter index. */
	@Test
	public void inviteTabSelectionFilterAndIndex() throws Exception {
		device.server.addUser("+12025550101", "secret", "Sam", "Self");
		addContact("Ann Lee", "(202) 555-0102");
		addContact("Bob Ray", "202-555-0103");
		addContact("Cat Fox", null, "cat@example.com");
		addContact("Zoe Hart", "202-555-0105");
		HomeActivity home = startAgain("+12025550101", "secret");
		ListView list = inviteTab(home);
		TextView points = (TextView) home.findViewById(R.id.friendlist_points);
		View arrow = home.findViewById(R.id.friendlist_arrowLayer);

		clickRow(list, "Ann Lee");
		clickRow(list, "Bob Ray");
		clickRow(list, "Cat Fox");
		assertEquals("200 points", points.getText().toString());
		clickRow(list, "Ann Lee");
		assertEquals("100 points", points.getText().toString());
		assertFalse(((Checkable) row(list, "Ann Lee")).isChecked());
		assertTrue(((Checkable) row(list, "Bob Ray")).isChecked());
		clickRow(list, "Bob Ray");
		clickRow(list, "Cat Fox");
		assertEquals("0 points", points.getText().toString());
		assertFalse(arrow.isShown());

		// The letter index: a touch at the foot of the strip goes to the last letter, Z.
		View index = home.findViewById(R.id.friendindexscroller);
		long now = SystemClock.uptimeMillis();
		index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, index.getWidth() / 2f, index.getHeight() - 1, 0));
		ViewGroup letters = (ViewGroup) home.findViewById(R.id.friendindexsidebar);
		assertEquals(Color.WHITE, ((ColorDrawable) letters.getChildAt(0).getBackground()).getColor());
		assertEquals(home.getResources().getColor(R.color.smug_green), ((ColorDrawable) letters.getChildAt(25).getBackground()).getColor());

		// The tab's search action (home's menu item 110 on this tab) opens a box that filters the rows as the user types.
		RoboMenuItem search = new RoboMenuItem(110);
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, search);
		((EditText) ((ViewGroup) search.getActionView()).getChildAt(0)).setText("fox");
		waitUntil(() -> shownRows(list).size() == 1);
		assertEquals(Collections.singletonList("Cat Fox: no points for email invites"), shownRows(list));
	}

	/** E1 rules: numbers are put in E.164 for the user's country before they are matched. */
	@Test
	public void numbersAreReadForTheUsersCountry() throws Exception {
		simCountry("gb");
		device.server.addUser("+447700900001", "secret", "Sam", "Self");
		String ann = String.valueOf(device.server.addUser("+447700900123", "pw", "Ann", "Lee"));
		String joe = String.valueOf(device.server.addUser("+12025550102", "pw", "Joe", "Ray"));
		addContact("Ann Lee", "07700 900123");
		addContact("Joe Ray", "+1 202-555-0102");
		addContact("Bob Ray", "07700 900456");
		device.signIn("+447700900001", "secret");
		waitForSync();

		assertEquals(Arrays.asList("Ann Lee", "Joe Ray"), savedUsers(ann, joe));
		assertTrue(SmugApplication.getInstance().existsInContactHash("+447700900456"));
	}

	/** The search's rules: a search shows no app users; its points per row (phone, number of no country, email). */
	@Test
	public void searchRowsAndTheirPoints() throws Exception {
		device.server.addUser("+12025550101", "secret", "Sam", "Self");
		device.server.addUser("+12025550102", "pw", "Ann", "Lee");
		addContact("Ann Lee", "(202) 555-0102");
		addContact("Anna Bell", "202-555-0106");
		addContact("Cat Fox", null, "cat@example.com");
		addContact("Dana Low", "12");
		device.signIn("+12025550101", "secret");
		waitForSync();

		SmugSearchActivity search = (SmugSearchActivity) device.start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "a"));
		assertEquals(Arrays.asList("Anna Bell: 50 points per invite", "Cat Fox: no points for email invites", "Dana Low: no points"),
				shownRows(search.getListView()));
	}

	// ---- the device and the user ----

	private void simCountry(String iso) {
		shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
	}

	/** The app syncs the address book 2 s after a session is confirmed. */
	private void waitForSync() throws InterruptedException {
		Thread.sleep(2500);
		device.settle();
	}

	/** Settles until the condition holds (the app's filter and suggestion writes run on threads of their own). */
	private void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			device.settle();
		}
	}

	/** A user who signed in earlier (the address book synced then) leaves and starts the app again. */
	private HomeActivity startAgain(String login, String password) throws InterruptedException {
		device.signIn(login, password);
		waitForSync();
		device.back();
		device.launch();
		return device.current();
	}

	/** Swipes home's pager to the invite friends tab; its list. */
	private ListView inviteTab(HomeActivity home) {
		((ViewPager) home.findViewById(R.id.NewTabContacts_pager)).setCurrentItem(1);
		device.settle();
		return (ListView) ((View) home.findViewById(R.id.friendindexsidebar).getParent()).findViewById(android.R.id.list);
	}

	/** The rows a user sees (hidden rows are 1 px high): "name: points". */
	private static List<String> shownRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getVisibility() == View.VISIBLE && row.getHeight() > 1)
				rows.add(((TextView) row.findViewById(R.id.friendlistRow_user)).getText() + ": "
						+ ((TextView) row.findViewById(R.id.friendlistRow_redeempoint)).getText().toString().replace('\u00a0', ' '));
		}
		return rows;
	}

	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getHeight() > 1 && name.equals(((TextView) row.findViewById(R.id.friendlistRow_user)).getText().toString()))
				return row;
		}
		throw new AssertionError(name + " not shown");
	}

	private void clickRow(ListView list, String name) {
		device.tapRow(row(list, name));
	}

	private Intent external(String action) {
		for (Intent i : device.external)
			if (action.equals(i.getAction()))
				return i;
		throw new AssertionError("no " + action + " in " + device.external);
	}

	private static List<String> savedUsers(String... ids) throws Exception {
		List<String> names = new ArrayList<String>();
		for (String id : ids) {
			UserInfo u = SmugApplication.getInstance().getDb().getUserDao().queryForId(id);
			names.add(u == null ? null : u.getDisplayName());
		}
		return names;
	}

	/** The queries the system's search dialog offers again. */
	private List<String> recentQueries() {
		List<String> out = new ArrayList<String>();
		Cursor c = device.app.getContentResolver().query(Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/suggestions"),
				null, null, null, null);
		while (c.moveToNext())
			out.add(c.getString(c.getColumnIndex("query")));
		c.close();
		return out;
	}

	/** The signed-in user's points as the server counts them. */
	private int serverPoints() {
		JsonObject answer = Member.request(device.server, "/offers/user", SmugApplication.getInstance().getSessionToken()).accepted();
		return answer.getAsJsonObject("user").get("points").getAsInt();
	}

	// ---- the address book ----

	/** Adds a person as a phone's contacts app would: a raw contact with its name, phone and email rows. */
	private void addContact(String name, String phone, String... emails) {
		ContentResolver resolver = device.app.getContentResolver();
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		insertData(raw, StructuredName.CONTENT_ITEM_TYPE, name);
		if (phone != null)
			insertData(raw, Phone.CONTENT_ITEM_TYPE, phone);
		for (String email : emails)
			insertData(raw, Email.CONTENT_ITEM_TYPE, email);
	}

	private void insertData(long raw, String mimetype, String value) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, mimetype);
		values.put(Data.DATA1, value);
		device.app.getContentResolver().insert(Data.CONTENT_URI, values);
	}

	/**
	 * The device's contacts provider, which Robolectric lacks: raw contacts and their data rows; the
	 * data view gives each row its contact_id and the display name of its raw contact's name row,
	 * as the contacts provider joins them.
	 */
	public static class AddressBook extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)");
			db.execSQL("CREATE VIEW view_data AS SELECT d._id, d.raw_contact_id, d.raw_contact_id AS contact_id, d.mimetype, d.data1,"
					+ " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '"
					+ StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM data d");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (!"data".equals(uri.getPathSegments().get(0)))
				return null;
			Cursor c = db.query("view_data", projection, selection, args, null, null, sort);
			c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = db.insert(uri.getPathSegments().get(0), "_id", values);
			getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
