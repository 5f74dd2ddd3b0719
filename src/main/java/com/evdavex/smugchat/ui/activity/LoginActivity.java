/*
 * Android login screen that accepts a phone number or email plus a password and signs the user in.
 * On creation it fills the number field from the stored phone number and calls trySession, which
 * can go straight to SplashActivity when a saved session token resumes. Otherwise the login button
 * checks the input with two regexes and sends it to the phone or email login of the application's
 * SmugUser. Both logins report to the shared loginCallback. The clickedNext flag and the progress
 * bar are set on submit and cleared by that callback. A forgot-password button requests a reset by
 * email or SMS, and all messages go through showPopup, which reuses one dialog.
 */
package com.evdavex.smugchat.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugUser;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.SmugPhoneNumber;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.google.i18n.phonenumbers.NumberParseException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends SmugActionbarActivity {
	private AlertDialog.Builder dialog;
	private EditText user;
	private EditText pass;
	private ProgressBar pb;
	/**
	 * The single dialog that showPopup reuses; onDestroy dismisses it and clears the reference.
	 */
	private AlertDialog latestPopup = null;
	/**
	 * Set to true when a login request is sent, so further taps on the login button do nothing
	 * until loginCallback or invalid input sets it back to false.
	 */
	private boolean clickedNext = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_details);
		
		ActionBar ab = getSupportActionBar();
		ab.setTitle(getString(R.string.LOGIN));
		ab.setSubtitle(R.string.ENTER_YOUR_CREDENTIALS);
		ab.setDisplayHomeAsUpEnabled(true);
		
		// On API 14 and 15 the framework action bar is configured through initActionbarICS; every
		// other level uses the support action bar.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			initActionbarICS();
		}
		else {
			initActionBar();
		}

		dialog = new AlertDialog.Builder(this);

		final String rawPhoneNumber = SmugUser.fetchPhoneNumber(this);
		
		user = (EditText) findViewById(R.id.login_number);
		pass = (EditText) findViewById(R.id.login_pass);
		pb = (ProgressBar) findViewById(R.id.sending_data);

		if (Build.MANUFACTURER.matches(".*[Ss]ony.*") && Build.VERSION.SDK_INT < 11) {
			user.setGravity(Gravity.LEFT);
			pass.setGravity(Gravity.LEFT);
		}

		// An empty stored number leaves the field blank; otherwise the number is prefilled.
		if (rawPhoneNumber.length() <= 0)
			user.setText("");
		else
			user.setText(rawPhoneNumber);

		findViewById(R.id.login_number).requestFocus();
		
		// Runs after the fields are set up, so a resumed session can leave this screen before the
		// user enters anything.
		trySession();

		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String m_textField;
				if(user.getText() != null){
			    	m_textField = user.getText().toString();
			    }
			    else {
			    	m_textField = "";
			    }
				
				// The phone pattern is tested first. An email can never match it, because '@' is
				// not allowed there, so the email branch is only reached for input that is not
				// phone-like.
				if (isPhoneNumberValid(m_textField) && ! clickedNext) {
					clickedNext = true;
					pb.setVisibility(View.VISIBLE);

					final Editable phoneContents = user.getText();
					final Editable passContents = pass.getText(); 

					String phoneNumberRaw = ""; 
					if (phoneContents != null)
						phoneNumberRaw = phoneContents.toString();
					String password = "";
					if (passContents != null)
						password = passContents.toString();

					if (phoneContents != null && passContents != null) {
						try {
							// The number is parsed with the application's country as the default
							// region. A NumberParseException is only logged, and no popup or login
							// request follows.
							SmugPhoneNumber phoneNumber = new SmugPhoneNumber(phoneNumberRaw, getSmugApplication().getCountry(), true);
							showPopup(getString(R.string.LOGGING_IN), getString(R.string.SENDING_LOGIN_DATA));
							loginUserPhone(phoneNumber, password);
						} catch (NumberParseException e) {
							LOGV("Bad phone number in login: %s", phoneNumberRaw);
						}
					}
				} else if (isEmailValid(m_textField) && ! clickedNext) {
					// The email branch shows the popup before calling login and passes the field
					// text untrimmed, even though the validity check trimmed it.
					final Editable phoneContents = user.getText();
					final Editable passContents = pass.getText();
					clickedNext = true;
					pb.setVisibility(View.VISIBLE);
					showPopup(getString(R.string.LOGGING_IN), getString(R.string.SENDING_LOGIN_DATA));
					String password = "";
					if (passContents != null)
						password = passContents.toString();
					String email = "";
					if (phoneContents != null)
						email = phoneContents.toString();

					loginUserEmail(email, password);
				} else if (!isPhoneNumberValid(m_textField) && !isEmailValid(m_textField)) {
					// The input matches neither pattern: the progress bar is hidden and the guard
					// is cleared, but no message is shown.
					clickedNext = false;
					pb.setVisibility(View.GONE);									
				}
			}
		});

		findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
			    if(context != null) {
				    String m_textField;
				    if(user.getText() != null){
				    	m_textField = user.getText().toString();
				    }
				    else{
				    	m_textField = "";
				    }
				
				    if(isEmailValid(m_textField) || isPhoneNumberValid(m_textField)){
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
						alertDialog.setTitle(getString(R.string.FORGOT_PASSWORD));
						// The type word is also formatted into the RESET_PW_LINK message. A phone
						// number is normalised through SmugPhoneNumber.getNumber(), and if parsing
						// throws, an empty string is sent instead.
						String type = isEmailValid(m_textField) ? "email" : "sms";
						
						if (type.equals("sms")) {
							try {
								SmugPhoneNumber phoneNumber = new SmugPhoneNumber(m_textField, getSmugApplication().getCountry()); 
								m_textField =  phoneNumber.getNumber();
							} catch (Exception e) {
								m_textField = "";
							}
						}
						final String userinput = m_textField;
						alertDialog.setMessage(String.format(getString(R.string.RESET_PW_LINK), type))
								.setNegativeButton(R.string.CANCEL, null)
								.setPositiveButton(R.string.SEND, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SmugApiConnector api = getApi();
										api.getNewpass(userinput, new SmugApiConnector.PasswordCallback() {									
											@Override
											public void success() {	
												// The success message is chosen by whether the sent
												// text contains '@', not by the type computed above.
												if (userinput.contains("@"))
													showPopup(getString(R.string.EMAIL_SENT), getString(R.string.EMAIL_RECOVERY));

												else
													showPopup(getString(R.string.SMS_SENT), getString(R.string.SMS_RECOVERY));
											}

											@Override
											public void fail() {
												showPopup(getString(R.string.UNABLE_TO_SEND_MSG), getString(R.string.UNABLE_TO_SEND_MSG_VERBOSE));
											}								
										});
									}
								}).show();
				    }
				    else{
				    	// Invalid input gets the same popup as a failed send.
				    	showPopup(getString(R.string.UNABLE_TO_SEND_MSG), getString(R.string.UNABLE_TO_SEND_MSG_VERBOSE));
				    }
			    }
			}
		});
	}
	
	void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	void initActionbarICS() {
		// getActionBar can return null here, so both calls are guarded.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog before the activity goes keeps it from outliving its window.
		if (latestPopup != null) {
			latestPopup.dismiss();
			latestPopup = null;
		}
	}	

	@Override
	public void onBackPressed() {
		// Back always goes to IntroActivity and finishes this screen instead of using the default
		// back behaviour.
		Intent goBack = new Intent(this, IntroActivity.class);
		startActivity(goBack);
		finish();
	}

	/**
	 * Shared by both login paths. View changes are posted with runOnUiThread, so they run on the
	 * UI thread whichever thread calls back; showPopup does its own posting.
	 */
	final InfoConsumer<UserInfo> loginCallback = new InfoConsumer<UserInfo>() {

		@Override
		public void consume(UserInfo info) {
			LOGV("Finished logging in!");

			goHome();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pb.setVisibility(View.GONE);
					clickedNext = false;				
				}

			});
		}

		@Override
		public void error(String code, String message) {
			LOGV("Failed logging in!");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					pb.setVisibility(View.GONE);
					clickedNext = false;
				}

			});
			// Only this exact message text selects the connection-error popup; any other error is
			// shown as bad login details.
			if (message.equals("Could not contact server")){
				showPopup(getString(R.string.NO_CONNECT_1), getString(R.string.NO_CONNECT_2));
			} else {
				showPopup(getString(R.string.BAD_LOGIN_INFO_1), getString(R.string.BAD_LOGIN_INFO_2));
			}
		}
	};

	protected void loginUserPhone(final SmugPhoneNumber phone, final String pass) {
		SmugUser su = getSmugApplication().getSmugUser();
		su.loginPhone(this, phone, pass, loginCallback);
	}

	protected void loginUserEmail(final String email, final String pass) {
		SmugUser su = getSmugApplication().getSmugUser();
		su.loginEmail(this, email, pass, loginCallback);
	}

	private boolean isEmailValid(String email) {
		String expression = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email.trim();
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		return matcher.matches();
	}

	private boolean isPhoneNumberValid(String phone) {
		// Allows an optional '+', then 3 to 24 groups, each either digits followed by one dot,
		// space, hyphen or parenthesis, or a run of digits. "+1 (555) 123-4567" splits into six
		// groups. "123" also passes as three one-digit groups.
		String format = "^[+]?"
				+ "([0-9]*[\\.\\s\\-\\(\\)]|[0-9]+){3,24}$";

		Pattern pattern = Pattern.compile(format);
		Matcher matcher = pattern.matcher(phone.trim());
		return matcher.matches();

	}

	private void trySession() {
		String oldToken = getSmugApplication().getSessionToken();

		// Resuming is tried only when a non-empty saved token exists; otherwise the form simply
		// waits for input.
		if (null != oldToken && oldToken.length() > 0) {
			SmugUser su = getSmugApplication().getSmugUser();

			su.resumeSession(this, oldToken, new InfoConsumer<UserInfo>() {
				@Override
				public void consume(UserInfo info) {
					goHome();
				}
				
				@Override
				public void error(String code, String message) {									
					super.error(code, message);					
					// When the resume fails, any popup still showing is dismissed on the UI
					// thread, leaving the form usable.
					if (latestPopup != null && latestPopup.isShowing()) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								latestPopup.dismiss();
							}

						});						
					}
				}
			});
		}
	}

	private void goHome() {
		Intent home = new Intent(LoginActivity.this, SplashActivity.class);
		// CLEAR_TOP and the "comingfrom"="login" extra go to SplashActivity. Finishing here keeps
		// Back from returning to this screen.
		home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		home.putExtra("comingfrom", "login");
		startActivity(home);
		finish();
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up behaves like Back and returns to IntroActivity.
        case android.R.id.home:
                // ActionBar Home/Up pressed
                Intent intent = new Intent(this, IntroActivity.class);
                startActivity(intent);
                finish();
                return true;
        default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	private void showPopup(final String title, final String message){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// If the dialog is already showing, its text is replaced rather than a second
				// dialog being stacked on top.
				if (latestPopup != null && latestPopup.isShowing()) {
					latestPopup.setTitle(title);
					latestPopup.setMessage(message);
				}
				else {				
					// No new dialog is built once the activity is finishing.
					if (!LoginActivity.this.isFinishing()) {
						latestPopup =	new AlertDialog.Builder(LoginActivity.this)
											 .setTitle(title)
											 .setMessage(message)
											 .show();
					}
				}
				// The soft keyboard is hidden from whichever view has focus each time a popup is
				// shown or updated.
				if (LoginActivity.this.getWindow().getCurrentFocus() != null){
					InputMethodManager imm = (InputMethodManager)LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(LoginActivity.this.getWindow().getCurrentFocus().getWindowToken(), 0);	
				}
			}			
		});		
	}

}
