/*
 * Shows a profile for the UserInfo passed in the "User.info" extra: its picture and long name,
 * plus an email and a phone number when those appear in the application's contact hash. Shown
 * contact details turn green and become tappable, the email opening a mailto chooser and the
 * nationally formatted phone opening the dialer. The up button finishes the activity.
 */
package com.evdavex.smugchat.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.ui.element.LoadingImage;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class UserDetailsActivity extends SmugActionbarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.PROFILE);

		// On API 14 and 15 the platform action bar also gets its home/up button enabled.
		if ((Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) && getActionBar() != null) {
			initActionbarICS();
		}

		Intent extras = getIntent();

		// With no extra, or a null UserInfo, the layout keeps its default contents.
		if(extras.hasExtra("User.info")) {
			UserInfo info = (UserInfo) extras.getParcelableExtra("User.info");
			if(info == null)

				return;

			final LoadingImage userPic = (LoadingImage) findViewById(R.id.user_details_pic);

			final TextView userName = (TextView) findViewById(R.id.user_details_name);
			final TextView userEmail = (TextView) findViewById(R.id.user_details_email);
			final TextView userPhone = (TextView) findViewById(R.id.user_details_phone);


			// An empty icon URL, or one containing "facebook.com/null", falls back to the bundled
			// contact icon.
			if (info.getIconUrl() != null && !info.getIconUrl().isEmpty() && !info.getIconUrl().contains("facebook.com/null")) {
				userPic.setImageUrl(info.getIconUrl());
			} else {
				userPic.setImageResource(R.drawable.contact_chat_icon);
			}
			// An empty long name leaves the layout's default text in place.
			if(!info.getLongName().isEmpty()){
				userName.setText(info.getLongName());
			}
			// The email is shown and made tappable only for addresses found in the contact hash,
			// and the green colour marks it as actionable.
			if(info.getEmail() != null && !info.getEmail().isEmpty() && SmugApplication.getInstance().existsInContactHash(info.getEmail())){
				userEmail.setText(info.getEmail());
                final String emailstring = info.getEmail();
				userEmail.setTextColor(this.getResources().getColor(R.color.smug_green));
				userEmail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                         Uri.fromParts("mailto",emailstring, null));
						 emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
						 startActivity(Intent.createChooser(emailIntent, ""));
					}
				});
			}
			if(info.getPhone() != null && !info.getPhone().isEmpty() && SmugApplication.getInstance().existsInContactHash(info.getPhone())){
				userPhone.setTextColor(this.getResources().getColor(R.color.smug_green));
                final String phonestrings = info.getPhone();

                String newnum = "";

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // Parses using the app's country as the default region, so "4155550123" with
                    // "US" formats nationally as "(415) 555-0123".
                    Phonenumber.PhoneNumber swissNumberProto = phoneUtil.parse(phonestrings, getSmugApplication().getCountry());
                    newnum = phoneUtil.format(swissNumberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                } catch (NumberParseException e) {

                }

                // On a parse failure newnum stays empty, and the raw stored phone is shown
                // instead.
                if(newnum.equals("")) {
                    newnum = info.getPhone();
                }

				userPhone.setText(newnum);
                final String phonestring = newnum;

				userPhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						   Intent intent = new Intent(Intent.ACTION_DIAL);
                           // The dialer is prefilled with the displayed, formatted number;
                           // ACTION_DIAL does not place the call.
                           intent.setData(Uri.parse("tel:" + phonestring));
                           startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * TargetApi(14) suppresses lint's new-API check; onCreate only calls this on API 14 or 15.
	 */
	@TargetApi(14)
	private void initActionbarICS() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up item finishes the activity; every other item goes to the superclass.
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
