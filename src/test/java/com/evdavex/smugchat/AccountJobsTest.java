/*
 * Drives the app end to end under Robolectric against a test chat server, with one test per
 * account job: login, forgotten password, registration by phone or by email, the gender and
 * details steps, the Facebook buttons, profile, a contact's details and logout. Each test seeds
 * the server through device.server, steers the screens through the Device and the AccountSteps
 * built on it, and checks which activity or registration page is current. JUnit makes a new
 * instance for each test, so each test gets its own pair, and tearDown shuts that device down
 * afterwards.
 */
package com.evdavex.smugchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.activity.IntroActivity;
import com.evdavex.smugchat.ui.activity.ProfileActivity;
import com.evdavex.smugchat.ui.activity.RegistrationActivity;
import com.evdavex.smugchat.ui.activity.UserDetailsActivity;
import com.evdavex.smugchat.ui.frag.RegisterDetailsFragment;
import com.evdavex.smugchat.ui.frag.RegisterEmailFragment;
import com.evdavex.smugchat.ui.frag.RegisterGenderFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (AppStartTest has the start and the intro), each from the app's start against the chat server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
	private final Device device = new Device();
	/**
	 * Built on the same device, so the steps and the direct device calls act on the same screens
	 * and server.
	 */
	private final AccountSteps user = new AccountSteps(device);

	/**
	 * Runs after every test, whether it passed or failed.
	 */
	@After
	public void tearDown() {
		device.shutdown();
	}

	/** A user of the server logs in with the phone number as typed and lands on home. */
	@Test
	public void logIn() {
		device.server.addUser("+16502530000", "secret", "Ann", "Lee");
		// The number is typed in national form while the server holds it as +16502530000, so
		// reaching home shows the typed form is accepted for the stored one.
		device.signIn("(650) 253-0000", "secret");
		assertEquals(HomeActivity.class, device.current().getClass());
	}

	/** The forgot password dialog has a new password texted, which then logs the user in. */
	@Test
	public void forgotPassword() {
		device.server.addUser("+16502530000", "secret", "Ann", "Lee");
		user.phone("us", null);
		device.launch();
		device.click(R.id.intro_login);
		user.type(device.current().getWindow().getDecorView(), R.id.login_number, "(650) 253-0000");
		device.click(R.id.forgot_password_button);
		// The positive button confirms the request; only then does the server send the text
		// checked below.
		user.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Text message sent", shadowOf(user.dialog()).getTitle());
		// The new password is taken as the text after the last space of the text message: a
		// message ending "password: abc123" gives "abc123".
		String sms = device.server.lastMessageTo("+16502530000");
		String newPassword = sms.substring(sms.lastIndexOf(' ') + 1);
		user.dialog().dismiss();
		user.type(device.current().getWindow().getDecorView(), R.id.login_pass, newPassword);
		device.click(R.id.login_button);
		assertEquals(HomeActivity.class, device.current().getClass());
	}

	/** A new user registers the phone's number: the texted code verifies it, then the gender page shows. */
	@Test
	public void registerByPhone() {
		user.phone("us", "+16502530000");
		device.launch();
		device.click(R.id.intro_register);
		// Both fields come prefilled from the phone set up by user.phone: the country code and the
		// number in national form.
		assertEquals("+1", user.text(user.page(), R.id.sign_up_country_code_edit_text));
		assertEquals("(650) 253-0000", user.text(user.page(), R.id.sign_up_phone_edit_text));
		user.click(user.page(), R.id.sign_up_phone_continue);
		// Continue raises a dialog, and the verify page appears only once it is accepted.
		user.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("(650) 253-0000", user.text(user.page(), R.id.verify_sent_to));
		// The number is given in E.164 form here, while the page shows it in national form.
		user.enterTextedCode("+16502530000");
		assertEquals("Verified", shadowOf(user.dialog()).getTitle());
		user.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RegisterGenderFragment.class, user.currentPage().getClass());
	}

	/** A new user registers the device account's email; the link mailed opens the details step. */
	@Test
	public void registerByEmail() {
		// A Google account on the device supplies the email that the page prefills, as the next
		// check shows.
		shadowOf(android.accounts.AccountManager.get(device.app)).addAccount(new android.accounts.Account("ann@example.com", "com.google"));
		device.launch();
		device.click(R.id.intro_register);
		assertEquals("ann@example.com", user.text(user.page(), R.id.sign_up_email_edit_text));
		user.selectCountry(R.id.sign_up_email_country_code, "GB");
		user.click(user.page(), R.id.sign_up_email_continue);
		assertEquals("ann@example.com", user.text(user.page(), R.id.verify_sent_to));
		user.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// The first intent in device.external must carry a selector whose first category is
		// CATEGORY_APP_EMAIL, the form that asks for a mail app.
		assertEquals(Intent.CATEGORY_APP_EMAIL, device.external.get(0).getSelector().getCategories().iterator().next());
		user.openMailedLink("ann@example.com");
		// Opening the link brings RegistrationActivity back, and it shows the gender page.
		assertEquals(RegistrationActivity.class, device.current().getClass());
		assertEquals(RegisterGenderFragment.class, user.currentPage().getClass());
	}

	/** Gender, then names, password, birth date and a picture; the new account logs in and lands on home. */
	@Test
	public void genderAndDetails() throws Exception {
		user.registerPhoneUpToGender();
		user.click(user.page(), R.id.female_icon);
		user.click(user.page(), R.id.sign_up_gender_continue);
		// Kept before the picture is picked, so its icon URL can be polled once the upload ends.
		final RegisterDetailsFragment details = (RegisterDetailsFragment) user.currentPage();
		user.fillDetails("Ann", "Lee", "secret", 1990, 5, 12);
		// The arguments are year, month and day, and the field shows month first with zero
		// padding: 1990, 5, 12 gives "05/12/1990".
		assertEquals("05/12/1990", user.text(user.page(), R.id.details_birth_date));
		user.click(user.page(), R.id.photo_picker);
		user.pickPhoto();
		// The upload ends off the test thread, so getIconUrl is still null until it finishes;
		// await polls until it is set.
		device.await(() -> details.getIconUrl() != null);
		String picture = details.getIconUrl();
		user.click(user.page(), R.id.details_done_button);
		assertEquals(HomeActivity.class, device.current().getClass());
		// The server's own record for the stored session confirms the name, the phone in E.164
		// form and the same picture URL.
		JsonObject self = user.serverSelf(user.storedSession());
		assertEquals("Ann", self.get("first_name").getAsString());
		assertEquals("+16502530000", self.get("phone").getAsString());
		assertEquals(picture, self.get("image_url").getAsString());
		assertTrue(picture, picture.startsWith(device.server.baseUrl() + "/files/"));
	}

	/** The Facebook buttons of the email, gender and details pages open the Facebook SDK's login. */
	@Test
	public void facebookButtons() {
		user.registerPhoneUpToGender();
		user.click(user.page(), R.id.sign_up_gender_facebook_button);
		// The gender page asks only for user_birthday, while the email page also asks for email.
		assertFacebookLogin("user_birthday");
		user.click(user.page(), R.id.male_icon);
		user.click(user.page(), R.id.sign_up_gender_continue);
		user.click(user.page(), R.id.details_facebook_button);
		assertFacebookLogin("user_birthday");
		// Two Backs leave the details and gender pages and return to the phone page, which has the
		// no-phone link.
		device.back();
		device.back();
		user.click(user.page(), R.id.sign_up_no_phone);
		assertEquals(RegisterEmailFragment.class, user.currentPage().getClass());
		// The email page's Facebook button shares its id with the details page's button.
		user.click(user.page(), R.id.details_facebook_button);
		assertFacebookLogin("email,user_birthday");
		// After the Facebook login is canceled, the sending indicator stays hidden.
		assertEquals(View.GONE, user.page().findViewById(R.id.sending_data).getVisibility());
	}

	/** The SDK's login screen asks Facebook for the app's permissions; Back cancels it. */
	private void assertFacebookLogin(String scope) {
		assertEquals(com.facebook.LoginActivity.class, device.current().getClass());
		// The login WebView lives in the latest dialog's window, not in the activity's, so the
		// search starts from that dialog.
		WebView web = Device.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		String asked = shadowOf(web).getLastLoadedUrl();
		assertTrue(asked, asked.startsWith("https://m.facebook.com/"));
		// The trailing "&" makes the check match the whole value, not just its start.
		assertTrue(asked, asked.contains("client_id=FACEBOOK_APP_ID&"));
		// Commas in the scope are URL-encoded: "email,user_birthday" must appear as
		// "email%2Cuser_birthday".
		assertTrue(asked, asked.contains("scope=" + scope.replace(",", "%2C") + "&"));
		// Back cancels the SDK screen and must return to the registration screen it came from.
		device.back();
		assertEquals(RegistrationActivity.class, device.current().getClass());
	}

	/** The profile from the home drawer shows name, login and points; a new picture reaches the server. */
	@Test
	public void profile() throws Exception {
		device.server.addUser("ann@example.com", "secret", "Ann", "Lee");
		device.signIn("ann@example.com", "secret");
		device.drawer("Profile");
		assertEquals(ProfileActivity.class, device.current().getClass());
		View screen = device.current().getWindow().getDecorView();
		assertEquals("Ann Lee", user.text(screen, R.id.user_name));
		assertEquals("ann@example.com", user.text(screen, R.id.user_login));
		// A user just added to the server shows 10 both as the balance and as points earned.
		assertEquals("10", user.text(screen, R.id.points_balance));
		assertEquals("10", user.text(screen, R.id.points_earned));
		device.click(R.id.user_icon);
		user.pickPhoto();
		assertEquals(ProfileActivity.class, device.current().getClass());
		assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
		String picture = user.serverSelf(user.storedSession()).get("image_url").getAsString();
		// The app's in-memory self info must carry the same URL as the server after the update.
		assertEquals(picture, device.<ProfileActivity>current().getSmugApplication().getSmugUser().getSelfInfo().getIconUrl());
		assertTrue(picture, picture.startsWith(device.server.baseUrl() + "/files/"));
	}

	/** A contact's details: the user another member chats with, as the app knows them. */
	@Test
	public void userDetails() throws Exception {
		// addUser returns the new user's id, which is used in string form as the thread target and
		// as the key for contacts.
		int ann = device.server.addUser("ann@example.com", "secret", "Ann", "Lee");
		int bob = device.server.addUser("bob@example.com", "bobpass", "Bob", "Stone");
		Member bobPhone = new Member(device.server, "bob@example.com", "bobpass");
		// Bob opening a thread with Ann through the server is what puts him among Ann's contacts.
		assertNotNull(bobPhone.openThread(String.valueOf(ann)));
		HomeActivity home = (HomeActivity) device.signIn("ann@example.com", "secret");
		// Raw contacts are keyed by the user id as a string.
		UserInfo contact = home.getSmugUser().getRawContacts().get(String.valueOf(bob));
		// The UserInfo travels to the activity under the "User.info" extra.
		device.start(new Intent(device.app, UserDetailsActivity.class).putExtra("User.info", contact));
		assertEquals(UserDetailsActivity.class, device.current().getClass());
		assertEquals("Bob Stone", user.text(device.current().getWindow().getDecorView(), R.id.user_details_name));
	}

	/** Log out from the home drawer ends the session; the next start lands on the intro. */
	@Test
	public void logOut() throws Exception {
		device.server.addUser("ann@example.com", "secret", "Ann", "Lee");
		device.signIn("ann@example.com", "secret");
		// The session is kept before logout so the server can be asked about it afterwards.
		String session = user.storedSession();
		device.drawer("Log out");
		assertEquals(IntroActivity.class, device.current().getClass());
		// A null answer for the old session means the server no longer takes it.
		assertNull(user.serverSelf(session));
		assertNull(user.storedSession());
		// Back leaves the app, and the relaunch must land on the intro rather than home.
		device.back();
		device.launch();
		assertEquals(IntroActivity.class, device.current().getClass());
	}
}
