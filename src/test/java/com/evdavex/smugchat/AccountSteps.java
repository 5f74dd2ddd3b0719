/*
 * Drives the account screens the way a user does, as small actions on the shared Device: typing,
 * clicking, picking from spinners, dialogs and pickers. Every action ends with device.settle(), so
 * the app's queued work has run before the next action or check. Longer flows, such as registering
 * by phone or by email up to the gender page, are built from these single steps and read the
 * codes, links and mails from device.server. page() and currentPage() only work while the
 * registration activity, with its pager, is current.
 */
package com.evdavex.smugchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdavex.smugchat.ui.activity.MediaPickerActivity;
import com.evdavex.smugchat.ui.activity.MediaPreviewActivity;
import com.evdavex.smugchat.ui.adapter.LocaleAdapter;
import com.evdavex.smugchat.ui.adapter.SmugPagerAdapter;
import com.evdavex.smugchat.ui.frag.RegisterGenderFragment;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a user does on the account screens, shared by AccountJobsTest and AccountRulesTest. */
class AccountSteps {
	/**
	 * The same device the test uses, so actions here and assertions there see one app.
	 */
	private final Device device;

	AccountSteps(Device device) {
		this.device = device;
	}

	/** The device is a phone with a SIM of the country and, when given, a number of its own. */
	void phone(String simCountry, String ownNumber) {
		// Declaring the telephony feature makes the app treat the device as a phone.
		shadowOf(device.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setSimCountryIso(simCountry);
		// The SIM country and the line number are what the phone page can fill itself from.
		tm.setLine1Number(ownNumber);
	}

	void click(View root, int id) {
		root.findViewById(id).performClick();
		// Settling runs whatever the click queued, such as requests, new screens and dialogs,
		// before the caller continues.
		device.settle();
	}

	void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
		device.settle();
	}

	String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails with a clear message when no alert dialog has been shown at all. The latest one is
		// returned even if it was already dismissed.
		assertNotNull("a dialog shows", dialog);
		return dialog;
	}

	void dialogButton(int which) {
		// which is one of DialogInterface's button constants, for example BUTTON_POSITIVE.
		dialog().getButton(which).performClick();
		device.settle();
	}

	/** The registration step showing (RegistrationActivity's pager page). */
	Fragment currentPage() {
		ViewPager pager = (ViewPager) device.current().findViewById(R.id.pager);
		// The fragment comes from the adapter at the pager's current position. page() then relies
		// on that fragment having its view created.
		return ((SmugPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
	}

	View page() {
		return currentPage().getView();
	}

	void selectCountry(int spinnerId, String isoCountry) {
		Spinner countries = (Spinner) page().findViewById(spinnerId);
		// The adapter turns the ISO country code into a spinner position. The selection only takes
		// effect after the settle below.
		countries.setSelection(((LocaleAdapter) countries.getAdapter()).getNewCountryIndex(isoCountry));
		device.settle();
	}

	/** The code the server texted to the number, typed into the verification page and sent. */
	void enterTextedCode(String number) {
		String sms = device.server.lastMessageTo(number);
		assertNotNull("a code was texted to " + number, sms);
		// The code is taken as the first run of six digits in the text, so a text ending "code
		// 123456" gives "123456".
		Matcher code = Pattern.compile("\\d{6}").matcher(sms);
		assertTrue(code.find());
		type(page(), R.id.verification_code, code.group());
		click(page(), R.id.verify_send);
	}

	/**
	 * A new user on a phone that knows its number (+1 650 253 0000) registers it and verifies the
	 * texted code, up to the gender page.
	 */
	void registerPhoneUpToGender() {
		// The phone knows its own number, so the phone page comes filled and continue is pressed
		// without typing.
		phone("us", "+16502530000");
		device.launch();
		device.click(R.id.intro_register);
		click(page(), R.id.sign_up_phone_continue);
		// The first positive button confirms sending the code; the second, after verifying, closes
		// the result dialog.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		enterTextedCode("+16502530000");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RegisterGenderFragment.class, currentPage().getClass());
	}

	/**
	 * A new user whose device account is ann@example.com asks for the email check, then opens the
	 * link mailed, up to the gender page of the details step.
	 */
	void registerEmailUpToGender() {
		shadowOf(android.accounts.AccountManager.get(device.app)).addAccount(new android.accounts.Account("ann@example.com", "com.google"));
		device.launch();
		device.click(R.id.intro_register);
		// The device account fills the address, so only the country is picked before continuing.
		selectCountry(R.id.sign_up_email_country_code, "GB");
		click(page(), R.id.sign_up_email_continue);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		openMailedLink("ann@example.com");
		assertEquals(RegisterGenderFragment.class, currentPage().getClass());
	}

	/** The user opens the link in the mail the server sent: a VIEW intent into the app. */
	void openMailedLink(String email) {
		String mail = device.server.lastMessageTo(email);
		assertNotNull("a mail was sent to " + email, mail);
		// The link runs from its scheme up to the first whitespace.
		Matcher link = Pattern.compile("smugchat://\\S+").matcher(mail);
		assertTrue(link.find());
		// Starting a VIEW intent reaches the app the way tapping the link in a mail app would.
		device.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())));
	}

	/** Fills the details page: names, password and, when given, a birth date picked in the date dialog. */
	void fillDetails(String first, String last, String password, int year, int month, int day) {
		type(page(), R.id.details_first_name, first);
		type(page(), R.id.details_last_name, last);
		type(page(), R.id.details_password, password);
		// A year of zero or less leaves the birth date unpicked.
		if (year > 0)
			pickBirthDate(year, month, day);
	}

	void pickBirthDate(int year, int month, int day) {
		click(page(), R.id.details_birth_date);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 5 is passed as 4.
		picker.updateDate(year, month - 1, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
	}

	/**
	 * Picks a photo through the dialog the picture views open: "choose pictures", a photo of the
	 * gallery, then Done in the preview. This device's MediaStore holds no photos to tick in
	 * MediaPickerActivity, so the picker hands back a photo file as it does once one is ticked.
	 */
	void pickPhoto() throws Exception {
		// The first entry of the list dialog opens the media picker.
		dialog().getListView().performItemClick(null, 0, 0);
		device.settle();
		File photo = Gallery.picture("beach.jpg", 320, 240, Color.rgb(30, 120, 200), 0);
		Activity picker = device.current();
		assertEquals(MediaPickerActivity.class, picker.getClass());
		// The same one-photo list is returned under both extras the picker's caller reads.
		ArrayList<String> picked = new ArrayList<String>(Collections.singletonList(photo.getPath()));
		picker.setResult(Activity.RESULT_OK, new Intent().putExtra(MediaPickerActivity.ARG_MEDIA_SELECTED, picked)
				.putExtra(MediaPickerActivity.RET_PHOTO_SELECTED, picked));
		// Finishing the picker hands its result back to the screen that opened it.
		picker.finish();
		device.settle();
		assertEquals(MediaPreviewActivity.class, device.current().getClass());
		shadowOf((Activity) device.current()).clickMenuItem(109);
		device.settle();
	}

	/** The account behind the app's stored session as the server has it ("self" of /user), or null. */
	JsonObject serverSelf(String session) {
		// accepted() may give null, and then null is returned instead of reading "self".
		JsonObject user = Member.request(device.server, "/user", session).accepted();
		return user == null ? null : user.getAsJsonObject("self");
	}

	String storedSession() {
		// The app keeps its session token in this preferences file under this key. The result is
		// null when no session has been stored.
		return device.app.getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE).getString("Session.token", null);
	}
}
