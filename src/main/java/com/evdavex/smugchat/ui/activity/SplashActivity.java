/*
 * Acts as the launch gate: it starts database preparation and session resumption, then waits for
 * their local broadcasts before routing to the home screen, a conversation, registration or the
 * intro screen. onResume registers three receivers built by registerReceivers. The database-ready
 * one sets dbInitialized and then, depending on mSplashAction, calls goHome or showConversation.
 * The session-restored one sets sessionRestored and goes through validatePhone, and the failure
 * one calls goRegister. Meanwhile an SMS content observer reads the newest inbox message and, once
 * the server has reported the phone unverified, posts its digits as a verification code.
 */
package com.evdavex.smugchat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.SmugUser;
import com.evdavex.smugchat.gcm.GcmUtil;
import com.evdavex.smugchat.info.PassFailCallback;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.init.PrepareDbService;
import com.evdavex.smugchat.init.SessionResumeService;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.crittercism.app.Crittercism;
import com.facebook.Settings;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SplashActivity extends SmugActivity {
	/**
	 * Extra keys under which goHome hands shared image or video URIs to HomeActivity.
	 */
	public static final String		INCOMING_TEXT	= "incomingtext";
	public static final String		INCOMING_IMAGE	= "incomingimage";
	public static final String		INCOMING_VIDEO	= "incomingvideo";

	public static final String		THREAD_ARG			= "Thread.info";
	public static final String		MESSAGE_ARG			= "Message.info";

	/**
	 * Extra carrying the caller's tag; onCreate reads it into comingFrom and goHome passes it on
	 * to HomeActivity unchanged.
	 */
	public static final String		PREVIOUS_ACT_ARG	= "comingfrom";

	private BroadcastReceiver		mDbPreparedListener;
	private BroadcastReceiver		mSessionRestoredListener;
	private BroadcastReceiver		mSessionFailListener;
	private ThreadInfo				mViewThread;

	/**
	 * Both must be true before goHome runs; each is set by its own receiver, so whichever
	 * broadcast arrives second triggers the navigation.
	 */
	private boolean					dbInitialized		= false;
	private boolean					sessionRestored		= false;
	private String					comingFrom			= "";
	/**
	 * Selects what the database-ready receiver does: Initial also waits for the session, while
	 * ViewMessage opens the thread as soon as the database is ready.
	 */
	private SplashAction		mSplashAction				= SplashAction.Initial;

	/**
	 * Created with a null handler, so onChange callbacks arrive on a binder thread; onChange
	 * therefore moves its work to the UI thread before querying.
	 */
	private SmsContentObserver observer = new SmsContentObserver(null);
	// Set once the server says the user's phone is not verified; only then is a texted code awaited.
	private volatile boolean phoneUnverified = false;

	enum SplashAction {
		Initial, ViewSms, ViewMessage
	}

	/**
	 * Routes a thread view through the splash so the database is ready before ThreadActivity
	 * starts; onCreate spots the THREAD_ARG extra and takes the ViewMessage path.
	 */
	public static Intent getSplashConvoIntent(Context context, ThreadInfo convo) {
		Intent startThis = new Intent(context, SplashActivity.class);
		startThis.setAction(SplashAction.ViewMessage.name());
		startThis.putExtra(THREAD_ARG, convo);

		return startThis;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Database preparation starts before anything else; its completion is announced by the
		// PrepareDb.done broadcast that the receivers registered in onResume listen for.
		PrepareDbService.prepareDb(this);
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, observer);

		// A launcher tap while the app already has a task would otherwise stack a second splash on
		// top of it; finishing here leaves the existing task as it is.
		if(!isTaskRoot()) {
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

		setContentView(R.layout.splash);

		// May be null when the extra is absent; goHome passes it along as is.
		comingFrom = getIntent().getStringExtra(PREVIOUS_ACT_ARG);


		// A data URI carrying an email query parameter skips the normal startup and goes straight
		// to the verification check, with the token lookup and network call run on the background
		// executor.
		if (getIntent() != null &&
				getIntent().getData() != null) {
			Uri data = getIntent().getData();
			final String verified_email = data.getQueryParameter("email");
			Settings.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					getDeviceToken(verified_email);
				}
			});
		} else {
			// Token stays empty if GcmUtil throws, and a null result is turned into an empty
			// string below, so deviceStartUp always gets a non-null token.
			String token = "";
			//token may be null
			try {
				token = GcmUtil.getToken(this);
			} catch(Exception e) {
			}

			try {
				// Both startup calls are fire-and-forget: their callbacks ignore the response, and
				// any thrown exception is only printed so startup carries on.
				getApiConnector().deviceStartUp(token == null ? "" : token, new SmugApiConnector.ApiConsumer() {
					@Override
					public void consume(JSONObject message) {

					}

					@Override
					public void error(String failReason, String message) {

					}
				});
			} catch(Exception e) {
				e.printStackTrace();
			}

			try {
				getApiConnector().serverPing(new SmugApiConnector.ApiConsumer() {
					@Override
					public void consume(JSONObject message) {

					}

					@Override
					public void error(String failReason, String message) {

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			getSmugApplication().lookupPhoneLocale("US");

			// Runs until the has_added_shortcut preference is set; removing the shortcut first
			// keeps launchers that honour the removal from showing two icons.
			if (!getSmugApplication().getBooleanPreference("has_added_shortcut", false)) {
				delShortcut();
				addShortcut();
				getSmugApplication().setApplicationPreference("has_added_shortcut", true);
			}

			getSmugApplication().saveSmugPoints();


			// With a THREAD_ARG extra, showConversation proceeds here only if the database is
			// already marked ready, otherwise the database-ready receiver calls it later. Without
			// the extra, session resume starts and its broadcasts drive the rest.
			if (getIntent().hasExtra(THREAD_ARG)) {
				mSplashAction = SplashAction.ViewMessage;
				mViewThread = getIntent().getParcelableExtra(THREAD_ARG);
				if (mViewThread != null)
					showConversation();
			} else {
				mSplashAction = SplashAction.Initial;
				SessionResumeService.resumeSession(this);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unregistering first avoids registering the same observer twice, since onCreate has
		// already registered it before the first onResume.
		getContentResolver().unregisterContentObserver(observer);
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, observer);

		// Receivers are built once and reused; they are registered on every resume and removed in
		// onPause, so broadcasts sent while paused are not received.
		if (mDbPreparedListener == null) {
			registerReceivers();
		}

		LocalBroadcastManager man = LocalBroadcastManager.getInstance(this);
		man.registerReceiver(mDbPreparedListener, new IntentFilter("PrepareDb.done"));
		man.registerReceiver(mSessionRestoredListener, new IntentFilter("User.ownInfo.done"));
		man.registerReceiver(mSessionFailListener, new IntentFilter("User.ownInfo.fail"));
		man.sendBroadcast(new Intent("com.evdavex.smugchat.NOTIFICATION_RECEIVER"));

		// If a user is already loaded, contacts are refreshed and the self id is cached in the
		// application.
		SmugUser su = getSmugApplication().getSmugUser();
		if (su.getSelfInfo() != null) {
			getSmugApplication().getSmugUser().updateContacts(this);
			getSmugApplication().setSelfId(su.getSelfInfo().getId());
		}

		new SmugApiConnector(SplashActivity.this, getSmugApplication().getNetworkSpool()).getSarahBot();
	}


	/**
	 * Asks the server to validate the stored phone, if any; a failed validation sets
	 * phoneUnverified so the SMS observer starts posting codes. The isReadyToGoHome check runs
	 * right after the call is made, not inside its callbacks.
	 */
	private void validatePhone(UserInfo ui) {
		if (ui.getPhone() != null)
			getApiConnector().validateUser(ui, new PassFailCallback() {

				@Override
				public void pass() {

				}

				@Override
				public void fail() {
					phoneUnverified = true;
				}
			});
		if (isReadyToGoHome()) {
			goHome();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors onResume so the receivers and the observer are detached while the activity is
		// not in front.
		LocalBroadcastManager man = LocalBroadcastManager.getInstance(this);
		man.unregisterReceiver(mDbPreparedListener);
		man.unregisterReceiver(mSessionRestoredListener);
		man.unregisterReceiver(mSessionFailListener);
		getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}

	/**
	 * Opens ThreadActivity with the stored thread and closes the splash; it does nothing until the
	 * database is ready, and the database-ready receiver calls it again.
	 */
	private void showConversation() {
		if (isReadyToViewMessage()) {
			Intent i = new Intent(this, ThreadActivity.class);
			i.putExtra(THREAD_ARG, mViewThread);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Sends the launcher install broadcast with an intent that reopens this activity as a launcher
	 * entry; duplicate set to false asks the launcher not to add a second icon with the same name.
	 */
	protected void addShortcut() {
		// Adds shortcut on launcher screen.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		String appClass = getPackageName() + ".ui.activity.SplashActivity";
		ComponentName name = new ComponentName(getPackageName(), appClass);

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(this, SplashActivity.class).setAction(Intent.ACTION_MAIN).setComponent(name).addCategory(Intent.CATEGORY_LAUNCHER));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.APP_NAME));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.smug_logo));
		shortcut.putExtra("duplicate", false);
		sendBroadcast(shortcut);
	}

	/**
	 * Uses the same shortcut description as addShortcut so the launcher can match and remove it.
	 */
	private void delShortcut() {
		// Removes shortcut on launcher screen.
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

		String appClass = getPackageName() + ".ui.activity.SplashActivity";
		ComponentName name = new ComponentName(getPackageName(), appClass);

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(this, SplashActivity.class).setAction(Intent.ACTION_MAIN).setComponent(name).addCategory(Intent.CATEGORY_LAUNCHER));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.APP_NAME));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.smug_logo));
		sendBroadcast(shortcut);
	}

	/**
	 * Synchronized so concurrent callers run it one at a time. Forwards shared content: a single
	 * video or image from ACTION_SEND, or a list from ACTION_SEND_MULTIPLE (always labelled as
	 * images), is attached under INCOMING_VIDEO or INCOMING_IMAGE. For example, ACTION_SEND with
	 * type image/png yields kind INCOMING_IMAGE and a one-element list.
	 */
	synchronized void goHome() {
		Intent imgintent = getIntent();
		String action = imgintent.getAction();
		String type = imgintent.getType();
		String kind = null;
		ArrayList<Uri> imageUris = new ArrayList<Uri>();

		if(Intent.ACTION_SEND.equals(action) && type != null) {
			if(type.startsWith("video/")) {
				kind = SplashActivity.INCOMING_VIDEO;
				imageUris.add((Uri)imgintent.getParcelableExtra(Intent.EXTRA_STREAM));
			} else if(type.startsWith("image/")) {
				kind = SplashActivity.INCOMING_IMAGE;
				imageUris.add((Uri)imgintent.getParcelableExtra(Intent.EXTRA_STREAM));
			}
		} else if(Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			kind = SplashActivity.INCOMING_IMAGE;
			imageUris = imgintent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		}
	
		Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
	
		intent.putExtra(PREVIOUS_ACT_ARG, comingFrom);
		// kind stays null for other types such as text/plain, but then the list is empty, so
		// nothing is attached; a null list from ACTION_SEND_MULTIPLE is skipped too.
		if(imageUris != null && imageUris.size() > 0)
			intent.putExtra(kind, imageUris);
	
		startActivity(intent);
	
		finish();
	}

	/**
	 * Called when session resume fails. Without a stored main_email the user goes to
	 * IntroActivity; with one, the verification check runs on the background executor.
	 */
	private void goRegister() {
		//check the user has already verified their email
		final String verifiedEmail = getSmugApplication().getStringPreference("main_email", null);
		if(verifiedEmail == null){
			Intent i = new Intent(this, IntroActivity.class);
			startActivity(i);
			finish();
			return;
		}
		Settings.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				getDeviceToken(verifiedEmail);
			}
		});
	}

	/**
	 * The token is fetched only when GcmUtil.verifyServices passes; otherwise, or if getToken
	 * throws, the empty initial token is sent.
	 */
	public void getDeviceToken(String verified_email){
		String token = "";
		if(GcmUtil.verifyServices(this))
		try {
			token = GcmUtil.getToken(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		skipRegistration(verified_email, token);
	}

	/**
	 * Going home needs both the database and the session ready, whichever of the two broadcasts
	 * arrives first.
	 */
	boolean isReadyToGoHome() {
		return (dbInitialized && sessionRestored);
	}

	/**
	 * Viewing a thread needs only the database, not a restored session.
	 */
	boolean isReadyToViewMessage() {
		return (mViewThread != null && dbInitialized);
	}


	void registerReceivers() {
		mDbPreparedListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dbInitialized = true;

				if (mSplashAction.equals(SplashAction.Initial)) {
					if (isReadyToGoHome()) {
						goHome();
					}
				} else if (SplashAction.ViewMessage.equals(mSplashAction)) {
					showConversation();
				}
			}
		};

		mSessionRestoredListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sessionRestored = true;

				SmugUser su = getSmugApplication().getSmugUser();
				if (su.getSelfInfo() != null) {
					validatePhone(su.getSelfInfo());
				} else {
					Log.e("ots null??", "really??");
				}
			}
		};


		mSessionFailListener = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				goRegister();

			}
		};

	}

	/**
	 * Maps the server's answer: status verified opens RegistrationActivity at the details step
	 * with the email; any other status, or a non-string one, opens IntroActivity, as does a
	 * network error. A response without status leaves the splash open.
	 */
	public void skipRegistration(final String verified_email, String token) {
		try {
			getApiConnector().isVerified(verified_email, token, new SmugApiConnector.ApiConsumer() {
				@Override
				public void consume(JSONObject message) {
					if (message != null && message.has("status")) {
						try {
							if (((String) message.get("status")).equals("verified")) {
								Intent i = new Intent(SplashActivity.this, RegistrationActivity.class);
								i.putExtra("skip_to_details", "gotoDetails");
								i.putExtra("verified_email", verified_email);
								startActivity(i);
							} else {
								Intent i = new Intent(SplashActivity.this, IntroActivity.class);
								startActivity(i);
							}
						} catch (Exception e) {
							Intent i = new Intent(SplashActivity.this, IntroActivity.class);
							startActivity(i);
						}
						finish();
					}
				}

				@Override
				public void error(String failReason, String message) {
					Intent i = new Intent(SplashActivity.this, IntroActivity.class);
					startActivity(i);
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Watches the whole SMS provider tree, since registration passes true for descendants.
	 */
	public class SmsContentObserver extends ContentObserver {
		public SmsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			SplashActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Uri inboxURI = Uri.parse("content://sms/inbox");

					// List required columns
					String[] reqCols = new String[] { "_id", "thread_id", "address", "person",  "date", "body", "type", "read", "status" };

					// Get Content Resolver object, which will deal with Content Provider
					ContentResolver cr = SplashActivity.this.getContentResolver();
					// Sorted by date ascending, so moveToLast picks the newest inbox message.
					Cursor c = cr.query(inboxURI, reqCols,
							null, null, "date COLLATE LOCALIZED ASC");
					if (c != null) {
						if (c.moveToLast()) {
							String number ="";
							String code="";
							try {
								number =  getSmugApplication().getSmugUser().getSelfInfo().getPhone();
								// Column 5 is body in reqCols. Every run of non-digits is removed,
								// so "Your code is 48 21" becomes "4821"; a message with no digits
								// leaves code empty and nothing is sent.
								String smsBody = c.getString(5);
								if(smsBody != null && !smsBody.isEmpty()) {
									Pattern regEx = Pattern.compile("\\D+");
									Matcher matcher = regEx.matcher(smsBody);
									code = matcher.replaceAll("");
								}
								// Codes are posted only after validatePhone's failure callback has
								// set the flag. The number comes from the loaded self info, and a
								// missing self info throws a NullPointerException, which the catch
								// below swallows.
								if(phoneUnverified && code != null && !code.isEmpty()){
									new SmugApiConnector(SplashActivity.this, SmugApplication.getInstance().getNetworkSpool()).postConfirmedVerificationCode(code, number, new SmugApiConnector.ApiConsumer() {

										@Override
										public void consume(JSONObject message) {
											if (message != null && message.has("status")) {

											}
										}

										@Override
										public void error(String failReason, String message) {
											Log.e(message, failReason);
										}
									});
								}
							}catch(NullPointerException e) {

							}
						}
					}
				}
			});
			super.onChange(selfChange);

		}
	}
}
