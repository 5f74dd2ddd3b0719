package com.evdavex.smugchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.View;

import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.activity.LoginActivity;
import com.evdavex.smugchat.ui.activity.RegistrationActivity;
import com.evdavex.smugchat.ui.frag.RegisterDetailsFragment;
import com.evdavex.smugchat.ui.frag.RegisterEmailFragment;
import com.evdavex.smugchat.ui.frag.RegisterGenderFragment;
import com.evdavex.smugchat.ui.frag.RegisterPhoneFragment;
import com.evdavex.smugchat.ui.frag.RegisterVerifyFragment;
import com.evdavex.smugchat.util.GalleryImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** The rules the account jobs rest on: login refusals, phone numbers per country, the takencheck answers, the details checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	private final Device device = new Device();
	private final AccountSteps user = new AccountSteps(device);

	@After
	public void tearDown() {
		device.shutdown();
	}

	/** A login field that is neither a phone number nor an email is refused before sending; a wrong password gets the bad-login popup. */
	@Test
	public void logInRefusals() {
		device.server.addUser("+16502530000", "secret", "Ann", "Lee");
		device.launch();
		device.click(R.id.intro_login);
		View screen = device.current().getWindow().getDecorView();
		user.type(screen, R.id.login_pass, "secret");
		device.click(R.id.login_button);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, screen.findViewById(R.id.sending_data).getVisibility());
		user.type(screen, R.id.login_number, "(650) 253-0000");
		user.type(screen, R.id.login_pass, "wrong");
		device.click(R.id.login_button);
		assertEquals("Login failed", shadowOf(user.dialog()).getTitle());
		assertEquals(LoginActivity.class, device.current().getClass());
	}

	/** An email with a plus, or a top-level domain over four letters, logs in. */
	@Test
	public void emailsWithAPlusOrALongEndingLogIn() {
		device.server.addUser("ann+chat@example.studio", "secret", "Ann", "Lee");
		assertEquals(HomeActivity.class, device.signIn("ann+chat@example.studio", "secret").getClass());
	}

	/** "Forgot password" with an email mails a new password; an unknown login gets the unable-to-send popup. */
	@Test
	public void forgotPasswordByEmailOrUnknown() {
		device.server.addUser("ann@example.com", "secret", "Ann", "Lee");
		device.launch();
		device.click(R.id.intro_login);
		View screen = device.current().getWindow().getDecorView();
		user.type(screen, R.id.login_number, "ann@example.com");
		device.click(R.id.forgot_password_button);
		user.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Email sent", shadowOf(user.dialog()).getTitle());
		String mail = device.server.lastMessageTo("ann@example.com");
		user.dialog().dismiss();
		user.type(screen, R.id.login_number, "nobody@example.com");
		device.click(R.id.forgot_password_button);
		user.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Unable to send", shadowOf(user.dialog()).getTitle());
		user.dialog().dismiss();
		user.type(screen, R.id.login_number, "ann@example.com");
		user.type(screen, R.id.login_pass, mail.substring(mail.lastIndexOf(' ') + 1));
		device.click(R.id.login_button);
		assertEquals(HomeActivity.class, device.current().getClass());
	}

	/**
	 * A number is checked and formatted for the country picked: a tablet starts on the locale's
	 * country, a UK mobile is refused while the United States is picked, then taken in E.164 once
	 * the United Kingdom is.
	 */
	@Test
	public void phoneNumbersPerCountry() {
		shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		device.launch();
		device.click(R.id.intro_register);
		user.click(user.page(), R.id.sign_up_no_email);
		assertEquals("+1", user.text(user.page(), R.id.sign_up_country_code_edit_text));
		user.selectCountry(R.id.sign_up_phone_country_code, "US");
		user.type(user.page(), R.id.sign_up_phone_edit_text, "07400 123456");
		user.click(user.page(), R.id.sign_up_phone_continue);
		assertEquals("Enter a valid phone number", ShadowToast.getTextOfLatestToast());
		assertEquals(RegisterPhoneFragment.class, user.currentPage().getClass());
		user.selectCountry(R.id.sign_up_phone_country_code, "GB");
		assertEquals("+44", user.text(user.page(), R.id.sign_up_country_code_edit_text));
		user.click(user.page(), R.id.sign_up_phone_continue);
		assertEquals(RegisterVerifyFragment.class, user.currentPage().getClass());
		assertEquals("07400 123456", user.text(user.page(), R.id.verify_sent_to));
		user.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, device.server.outbox().size());
		user.enterTextedCode("+447400123456");
		assertEquals("Verified", shadowOf(user.dialog()).getTitle());
	}

	/** A picture file is scaled down to the size asked for on its longer side, a square one too. */
	@Test
	public void squarePicturesAreScaledDown() throws Exception {
		Bitmap square = new GalleryImage(null).getBitmap(Gallery.picture("square.jpg", 1400, 1400, Color.BLUE, 0), 600);
		assertEquals(600, square.getWidth());
		assertEquals(600, square.getHeight());
	}

	/**
	 * The takencheck answers: a phone or email already registered is refused with a toast; an
	 * email verified before (its link opened) goes straight to the gender page.
	 */
	@Test
	public void takenCheckAnswers() {
		device.server.addUser("+16502530000", "secret", "Ann", "Lee");
		device.server.addUser("bob@example.com", "secret", "Bob", "Stone");
		user.phone("us", "+16502530000");
		device.launch();
		device.click(R.id.intro_register);
		user.click(user.page(), R.id.sign_up_phone_continue);
		assertEquals("This phone number is already registered", ShadowToast.getTextOfLatestToast());
		assertEquals(RegisterPhoneFragment.class, user.currentPage().getClass());
		user.click(user.page(), R.id.sign_up_no_phone);
		user.selectCountry(R.id.sign_up_email_country_code, "US");
		user.type(user.page(), R.id.sign_up_email_edit_text, "bob@example.com");
		user.click(user.page(), R.id.sign_up_email_continue);
		assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
		assertEquals(RegisterEmailFragment.class, user.currentPage().getClass());
		user.type(user.page(), R.id.sign_up_email_edit_text, "carol@example.com");
		user.click(user.page(), R.id.sign_up_email_continue);
		user.dialogButton(DialogInterface.BUTTON_POSITIVE);
		user.openMailedLink("carol@example.com");
		device.back();
		assertEquals(RegisterEmailFragment.class, user.currentPage().getClass());
		user.selectCountry(R.id.sign_up_email_country_code, "US");
		user.type(user.page(), R.id.sign_up_email_edit_text, "carol@example.com");
		ShadowAlertDialog.reset();
		user.click(user.page(), R.id.sign_up_email_continue);
		assertEquals(RegisterGenderFragment.class, user.currentPage().getClass());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * The details step: a password under 4 characters is refused by the app, a birth date to come
	 * by the server (the step stays, to be corrected); then the account is made.
	 */
	@Test
	public void detailsRefusals() throws Exception {
		user.registerPhoneUpToGender();
		user.click(user.page(), R.id.male_icon);
		user.click(user.page(), R.id.sign_up_gender_continue);
		user.fillDetails("Ann", "Lee", "abc", 1990, 5, 12);
		user.click(user.page(), R.id.details_done_button);
		assertEquals("The password must have at least 4 characters", ShadowToast.getTextOfLatestToast());
		user.type(user.page(), R.id.details_password, "abcd");
		user.pickBirthDate(LocalDate.now().getYear() + 1, 1, 1);
		user.click(user.page(), R.id.details_done_button);
		assertEquals("Add a profile picture", ShadowToast.getTextOfLatestToast());
		assertEquals(RegisterDetailsFragment.class, user.currentPage().getClass());
		assertEquals(View.GONE, user.page().findViewById(R.id.sending_data).getVisibility());
		assertNull(Member.request(device.server, "/login", null, "phone", "+16502530000", "pass", "abcd").accepted().get("session"));
		user.pickBirthDate(1990, 5, 12);
		user.click(user.page(), R.id.details_done_button);
		assertEquals(HomeActivity.class, device.current().getClass());
	}

	/**
	 * The email verified push, with no session yet, reaches the registration open on the verify
	 * page: it comes to the front, no second one is made, and it goes on to the gender page.
	 */
	@Test
	public void emailVerifiedPushMovesTheOpenRegistrationOn() {
		shadowOf(android.accounts.AccountManager.get(device.app)).addAccount(new android.accounts.Account("ann@example.com", "com.google"));
		device.launch();
		device.click(R.id.intro_register);
		user.selectCountry(R.id.sign_up_email_country_code, "GB");
		user.click(user.page(), R.id.sign_up_email_continue);
		user.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RegisterVerifyFragment.class, user.currentPage().getClass());
		Activity registration = device.current();

		String app = device.app.getPackageName();
		device.app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app).setPackage(app)
				.putExtra("action_email_verified", "1"), null);
		device.settle();
		assertSame(registration, device.current());
		assertEquals(RegisterGenderFragment.class, user.currentPage().getClass());
	}

	/** A user who opened the email link and left before the details finds the details step on the next start. */
	@Test
	public void verifiedEmailBringsBackTheDetailsStep() {
		user.registerEmailUpToGender();
		while (device.current() != null)
			device.back();
		device.launch();
		assertEquals(RegistrationActivity.class, device.current().getClass());
		assertEquals(RegisterGenderFragment.class, user.currentPage().getClass());
	}
}
