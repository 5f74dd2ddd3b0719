package com.evdavex.smugchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.activity.ThreadActivity;
import com.evdavex.smugchat.ui.element.CustomViewPager;
import com.evdavex.smugchat.ui.frag.HomeFragment;
import com.tremorvideo.sdk.android.videoad.Playvideo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** Earning points, redeeming them, the redeem history and the ad rows in a chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PointsJobsTest.LoadingWebView.class)
public class PointsJobsTest {
	private final Device device = new Device();

	@After
	public void tearDown() {
		device.shutdown();
	}

	/**
	 * A rewarded video from the Earn page; one skipped with back earns nothing, one watched to
	 * its end is thanked, and its point shows on the goals and on Redeem.
	 */
	@Test
	public void watchingTheVideoEarnsAPoint() {
		signIn();
		device.drawer("Earn points");
		assertNotNull(device.find("10"));

		device.tap(earnList(), "Watch a video");
		assertEquals(Playvideo.class, device.current().getClass());
		device.back();
		assertEquals(HomeActivity.class, device.current().getClass());
		assertTrue(device.server.received("/video/end").isEmpty());
		assertNotNull(device.find("10"));

		device.tap(earnList(), "Watch a video");
		device.tap("Video ad\n\nTap to close");

		await("11");
		assertEquals(HomeActivity.class, device.current().getClass());
		device.await(() -> "Thanks for watching: 1 point added.".equals(ShadowToast.getTextOfLatestToast()));
		device.drawer("Redeem");
		assertNotNull(device.find("Your points: 11"));
	}

	/** An offer redeemed from its page; the reward shows and the points are spent. */
	@Test
	public void redeemingAnOfferShowsTheRewardAndSpendsThePoints() {
		signIn();
		device.drawer("Redeem");
		assertNotNull(device.find("Your points: 10"));

		AlertDialog reward = redeem("Dogecoin tip");
		assertEquals("You redeemed Dogecoin tip", shadowOf(reward).getTitle().toString());
		String code = code(reward);
		assertTrue(code, code.matches("[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{4}"));
		assertEquals(1, shadowOf(reward).getMessage().toString().split(code, -1).length - 1);
		reward.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertNotNull(device.find("Your points: 0"));
	}

	/** The redeemed offer in the history; its dialog copies the code. */
	@Test
	public void historyListsTheRedeemedOfferAndCopiesItsCode() {
		signIn();
		device.drawer("Redeem");
		AlertDialog reward = redeem("Dogecoin tip");
		String code = code(reward);
		reward.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		device.drawer("Redeem history");
		assertNotNull(device.find("$0.10"));
		device.tap("Dogecoin tip");
		AlertDialog item = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your code: " + code, shadowOf(item).getMessage().toString());
		item.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		ClipboardManager clipboard = (ClipboardManager) device.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Code copied", ShadowToast.getTextOfLatestToast());
	}

	/** A chat shows the server's ad under its date header; a tap opens the ad and reports the click. */
	@Test
	public void aChatShowsAnAdThatOpensOnTap() throws Exception {
		int ann = device.server.addUser("ann@example.com", "secret12", "Ann", "Lee");
		device.server.addUser("bob@example.com", "secret34", "Bob", "Ray");
		Member bob = new Member(device.server, "bob@example.com", "secret34");
		bob.send(bob.openThread(String.valueOf(ann)), "Hi Ann");
		device.signIn("ann@example.com", "secret12");

		device.tap("Hi Ann");
		assertEquals(ThreadActivity.class, device.current().getClass());
		View adName = device.find("Corner Cafe Sponsored");
		assertNotNull(adName);
		assertNotNull(device.find("Two coffees for the price of one, all week."));
		View row = (View) adName.getParent().getParent();
		TextView header = row.findViewById(R.id.threadRow_rowHeader);
		assertTrue(header.isShown());
		assertFalse(header.getText().toString().isEmpty());

		device.tap("Install");
		Intent opened = device.external.get(device.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(device.server.baseUrl() + "/ad/page/1", opened.getDataString());
		List<Map<String, String>> clicks = device.server.received("/ad/click/1");
		assertEquals(1, clicks.size());
		assertEquals("android", clicks.get(0).get("type"));
		assertEquals(SmugApplication.getInstance().getSessionToken(), clicks.get(0).get("session_id"));
	}

	/**
	 * The Earn list: the video and invite rows come first, then the server's goals; the invite row
	 * and the goal page's footer lead to the invite tab, a server goal to the inbox.
	 */
	@Test
	public void earnRowsAndWhereTheyLead() {
		signIn();
		device.drawer("Earn points");
		AdapterView<?> list = earnList();
		assertEquals(3, list.getCount());
		String[][] rows = { { "Watch a video", "1 points" }, { "Invite friends", "100+ points" }, { "Invite a friend", "100 points" } };
		for (int i = 0; i < rows.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.goal_title)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.goal_description)).getText().toString());
		}

		device.tap(earnList(), "Invite friends");
		assertEquals(1, home().getCurrentTab());
		assertEquals(device.app.getString(R.string.APP_NAME), ((HomeActivity) device.current()).getSupportActionBar().getTitle());

		device.drawer("Earn points");
		device.tap(earnList(), "Invite a friend");
		assertEquals(0, home().getCurrentTab());

		device.drawer("Earn points");
		device.tap(device.current().findViewById(R.id.pagers), "Invite friends");
		assertEquals(1, home().getCurrentTab());
	}

	/**
	 * A video start sends md5(timestamp + salt) with its timestamp; its end sends back the key the
	 * start got. Each video gets a key of its own, and each earns its point.
	 */
	@Test
	public void videoStartAndEndCarryTheKeyAndKeyhash() throws Exception {
		signIn();
		device.drawer("Earn points");
		device.tap(earnList(), "Watch a video");
		device.tap("Video ad\n\nTap to close");
		await("11");
		device.tap(earnList(), "Watch a video");
		device.tap("Video ad\n\nTap to close");
		await("12");

		List<Map<String, String>> starts = device.server.received("/video/start");
		List<Map<String, String>> ends = device.server.received("/video/end");
		assertEquals(2, starts.size());
		assertEquals(2, ends.size());
		for (Map<String, String> call : starts) {
			assertEquals("559", call.get("advertiser"));
			assertEquals(Member.md5(call.get("timestamp") + "SALT_PLACEHOLDER"), call.get("keyhash"));
		}
		for (Map<String, String> call : ends) {
			assertEquals("559", call.get("advertiser"));
			assertEquals(Member.md5(call.get("timestamp") + "SALT_PLACEHOLDER"), call.get("keyhash"));
		}
		assertNotEquals(ends.get(0).get("key"), ends.get(1).get("key"));
		assertEquals(SmugApplication.getInstance().getAdKey(), ends.get(1).get("key"));
		assertEquals(starts.get(1).get("timestamp"), SmugApplication.getInstance().getAdTime());
	}

	/**
	 * Offers beyond the user's points: the server refuses them and the points stay; the PayPal
	 * offer asks for the email (the user's, to start with) and sends it. The history stays empty.
	 */
	@Test
	public void anOfferTheUserCannotAffordIsRefused() {
		signIn();
		device.drawer("Redeem");
		assertEquals("Redeem this offer for 500 points?", shadowOf(pressRedeem("$5 gift card")).getMessage().toString());
		confirm();
		assertEquals("The offer could not be redeemed.", ShadowToast.getTextOfLatestToast());

		pressRedeem("$10 by PayPal");
		EditText email = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("ann@example.com", email.getText().toString());
		email.setText("ann.pay@example.com");
		ShadowToast.reset();
		confirm();
		assertEquals("The offer could not be redeemed.", ShadowToast.getTextOfLatestToast());

		List<Map<String, String>> deducts = device.server.received("/offers/deduct");
		assertEquals("giftcard5", deducts.get(0).get("offer_type"));
		assertNull(deducts.get(0).get("email"));
		assertEquals("paypal_1", deducts.get(1).get("offer_type"));
		assertEquals("ann.pay@example.com", deducts.get(1).get("email"));
		assertNotNull(device.find("Your points: 10"));

		device.drawer("Redeem history");
		assertNotNull(device.find("Nothing to show yet"));
	}

	// ---- the user's hands ----

	private void signIn() {
		device.server.addUser("ann@example.com", "secret12", "Ann", "Lee");
		assertEquals(HomeActivity.class, device.signIn("ann@example.com", "secret12").getClass());
	}

	private HomeFragment home() {
		return (HomeFragment) ((HomeActivity) device.current()).getSupportFragmentManager().findFragmentByTag("Home.home");
	}

	/** The Earn page's list of goals. */
	private AdapterView<?> earnList() {
		return (AdapterView<?>) device.find("Watch a video").getParent().getParent().getParent();
	}

	/** Swipes the Redeem pager to the offer and presses its button; returns the confirmation. */
	private AlertDialog pressRedeem(String offer) {
		CustomViewPager pager = device.current().findViewById(R.id.pager_redeem);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
			device.settle();
			for (int i = 0; i < pager.getChildCount(); i++) {
				View child = pager.getChildAt(i);
				if (offer.equals(((TextView) child.findViewById(R.id.redeem_name)).getText().toString())) {
					child.findViewById(R.id.redeem_button).performClick();
					device.settle();
					return ShadowAlertDialog.getLatestAlertDialog();
				}
			}
		}
		throw new AssertionError("no offer " + offer);
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
	}

	/** Redeems the offer from its page; returns the reward dialog. */
	private AlertDialog redeem(String offer) {
		AlertDialog confirmation = pressRedeem(offer);
		confirm();
		AlertDialog reward = ShadowAlertDialog.getLatestAlertDialog();
		assertNotEquals(confirmation, reward);
		return reward;
	}

	/** The code on the last line of the reward dialog. */
	private static String code(AlertDialog reward) {
		String[] lines = shadowOf(reward).getMessage().toString().split("\n");
		return lines[lines.length - 1];
	}

	/** Lets the app run until the text shows (work handed to threads of its own finishes late). */
	private void await(String text) {
		device.await(() -> device.find(text) != null);
	}

	// ---- the system ----

	/** The system's WebView: a page loaded into it is requested from its host. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		@Override
		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.getInputStream().readAllBytes();
				c.disconnect();
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
