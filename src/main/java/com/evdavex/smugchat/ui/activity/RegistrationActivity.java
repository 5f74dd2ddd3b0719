/*
 * Runs a paged sign-up flow in a pager that the user cannot swipe: a phone or email page, a
 * verification page, a gender page and a profile details page, with this activity as the callback
 * target each fragment reports to. Phone and email input are checked locally and then sent to the
 * server's can-register check, whose status decides whether the user goes to verification, jumps
 * to gender, or sees an error. Facebook sign-in is another route: it fetches the user's profile,
 * fills the details page and submits registration without further input. The fields mEmail,
 * mPhoneNumber, mCountry and mGender build up across pages and are read together when registerUser
 * is finally called. A non-null mEmail selects email-based registration.
 */
package com.evdavex.smugchat.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.SmugUser;
import com.evdavex.smugchat.gcm.GcmUtil;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.SmugPhoneNumber;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.net.ConnectivityHelper;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.adapter.SmugPagerAdapter;
import com.evdavex.smugchat.ui.element.NoSwipeViewPager;
import com.evdavex.smugchat.ui.frag.RegisterDetailsFragment;
import com.evdavex.smugchat.ui.frag.RegisterEmailFragment;
import com.evdavex.smugchat.ui.frag.RegisterGenderFragment;
import com.evdavex.smugchat.ui.frag.RegisterPhoneFragment;
import com.evdavex.smugchat.ui.frag.RegisterVerifyFragment;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interface of every page so the five fragments share one set of
 * registration state; page changes all go through showPage, usually paired with an actionBar
 * helper that sets the matching title and subtitle.
 */
public class RegistrationActivity extends SmugActionbarActivity
		implements RegisterPhoneFragment.RegisterPhoneActivity,
		RegisterEmailFragment.RegisterEmailActivity, RegisterVerifyFragment.RegisterVerifyActivity,
		RegisterGenderFragment.RegisterGenderActivity, RegisterDetailsFragment.RegisterDetailsActivity {
    
	private ActionBar actionBar;
    private SmugApplication app;
    /**
     * Set only by consumePhoneNumber; the SMS send, the missed-SMS report and phone-based
     * registration read it.
     */
    private SmugPhoneNumber mPhoneNumber;
    /**
     * mEmail doubles as the route flag: when non-null, consumeDetailsData and pageBack treat the
     * user as being on the email route. mCountry holds a dialing code such as +44 on the phone and
     * email routes.
     */
    private String mEmail, mCountry, mGender;
    
    private SmugPagerAdapter adapter;
    private NoSwipeViewPager mPager;
    
    /**
     * Pager indexes looked up from the adapter after the pages are added in onCreate, so
     * reordering the addPage calls changes only these values, not the code that compares against
     * them.
     */
    private int phonePage, emailPage, verificationPage, genderPage, detailsPage;
    /**
     * True when the activity was started with the skip_to_details extra; pageBack then sends a
     * back press on the details page to the email or phone page instead of the gender page.
     */
    private boolean skippedRegistration = false;
    private Receiver emailVerificationReceiver = new Receiver();
    /**
     * Checked by didNotGetSms; once stopSmsRunner sets it, the delayed runnable still fires but
     * reports nothing. It is never reset within this activity.
     */
    private Boolean stopNoSmsRunner = false;
    
    public Integer activityCode = 100;
    
    /**
     * Facebook user id sent with registerUser; it stays empty unless setFacebookInfo reads one
     * from the Graph user.
     */
    private String fbid= "";

    /**
     * Holds fb_token and fb_token_expire once a Facebook profile with an email arrives; it is
     * passed to registerUser and stays empty on the phone and email routes.
     */
    private HashMap<String, String> facebooktokens = new HashMap<String, String>();
    
    /**
     * Session that the Graph callbacks read the access token and expiry from; replaced by
     * registerThroughFacebook and by every onActivityResult.
     */
    private Session sess;
    private SecureRandom random = new SecureRandom();
    /**
     * Forwards lifecycle events and activity results to the Facebook SDK, so a login result that
     * returns to onActivityResult updates the active session.
     */
    private UiLifecycleHelper uiHelper;
    
    
    /**
     * Created with the activity on the main thread, so the posted runnable runs on the main looper
     * even though textAlert posts it from an executor thread.
     */
    private Handler noSmsHandler = new Handler();
    /**
     * Posted sixty seconds after an SMS is requested; if nothing has stopped it by then,
     * didNotGetSms reports a missed SMS.
     */
    private Runnable noSmsRunnable = new Runnable() {
    	@Override
    	public void run() {
    		didNotGetSms();
    	}
    };
    /**
     * Builds the five pages in a fixed order, records their indexes, then picks the first page:
     * phone if the device reports a line-one number, otherwise email. A launch intent with
     * skip_to_details set to gotoDetails goes straight to the gender page and marks registration
     * as skipped, storing any verified_email extra first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        app = SmugApplication.getInstance();
        
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		emailVerificationReceiver = new Receiver();
		// On API 14 and 15 the platform action bar is also given the up affordance, in addition to
		// the support action bar above.
		if ((Build.VERSION.SDK_INT == 15 || Build.VERSION.SDK_INT == 14)) {
			initActionbarICS();
		}
		
    	adapter = new SmugPagerAdapter(getSupportFragmentManager());
    	Bundle phoneArgs = new Bundle();
            	
    	// The phone page is prefilled through its fragment arguments with the stored country and
    	// the number SmugUser fetches.
    	phoneArgs.putString("Arg.countryCode", getSmugApplication().getCountry());
		phoneArgs.putString("Arg.phoneNumber", SmugUser.fetchPhoneNumber(this));

		uiHelper = new UiLifecycleHelper(this, 
				new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				Log.i(" UILifecycleHelper State:", state.name());
			}
			
		});
		// Runs with the saved state so a Facebook session survives recreation; the status callback
		// above only logs the state name.
		uiHelper.onCreate(savedInstanceState);

    	
    	adapter.addPage(RegisterPhoneFragment.class, phoneArgs);
    	adapter.addPage(RegisterEmailFragment.class);
    	adapter.addPage(RegisterVerifyFragment.class);
        adapter.addPage(RegisterGenderFragment.class);
        adapter.addPage(RegisterDetailsFragment.class);
        
    	phonePage = adapter.indexOf(RegisterPhoneFragment.class);
    	emailPage = adapter.indexOf(RegisterEmailFragment.class);
    	verificationPage = adapter.indexOf(RegisterVerifyFragment.class);
        genderPage = adapter.indexOf(RegisterGenderFragment.class);
        detailsPage = adapter.indexOf(RegisterDetailsFragment.class);
        
        mPager = (NoSwipeViewPager) findViewById(R.id.pager);
        mPager.setAdapter(adapter);
        
        // getLine1Number can return null or an empty string when the SIM does not expose the
        // number; either case starts on the email page.
        String phone = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        if(phone != null && phone.length() > 0){ 
        	actionBarPhone();
        	showPage(phonePage);
        }else{
        	actionBarEmail();
            showPage(emailPage);
        }
    	// Extras are read after the default page is chosen, so the skip path overrides that
    	// choice.
    	Bundle extras = getIntent().getExtras();
    	if(extras != null){
	    	String value = extras.getString("skip_to_details");
	    	String email = extras.getString("verified_email");
	    	if((value != null) && value.equals("gotoDetails")){
	    		setSkippedRegistration(true);
	    		if(email != null){
	    			setEmail(email);
	    			mEmail = email;
	    		}
	    		showPage(emailPage);
	    		showPage(genderPage);
	    	}
    	}
    }
    
	@TargetApi(14)
	private void initActionbarICS() {
		// The null check skips themes that have no platform action bar.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true); 
    		getActionBar().setHomeButtonEnabled(true);
		}
	}
    
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager lba = LocalBroadcastManager.getInstance(this);
        // Each resume registers the receiver for the local EMAIL_VERIFIED action once; it stays
        // registered while paused, so a verification brings the page back, until destroy.
        lba.unregisterReceiver(emailVerificationReceiver);
        lba.registerReceiver(emailVerificationReceiver, new IntentFilter("com.evdavex.smugchat.EMAIL_VERIFIED"));
	}
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(emailVerificationReceiver);
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The Facebook session state is saved into the bundle before the superclass writes its own
        // state.
        uiHelper.onSaveInstanceState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * Back is routed through pageBack, which may leave for the intro screen rather than simply
     * finishing.
     */
    @Override
    public void onBackPressed() {
    	pageBack();
    }
    
    /**
     * Only the home/up item is handled; it behaves like the back key.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				result = true;
				pageBack();
				break;
			default:
				result = false;
		}
		return result;
	}
    
    /**
     * Validates in order: a country is chosen, a number is entered, and the number is valid for
     * that country. Each failure shows a toast and hides the phone page's spinner, and only a
     * valid number reaches the server check in canRegisterPhone.
     */
    @Override
    public void consumePhoneNumber(RegisterPhoneFragment.PhoneData data) {   	  
        if (data.locale == null) {
        	showToast(getString(R.string.SELECT_YOUR_COUNTRY));
		    RegisterPhoneFragment rp = (RegisterPhoneFragment) adapter.getItem(phonePage);
		    rp.setProgressVisibility(View.GONE);
        } else {
            if (data.phone == null) {
            	showToast(getString(R.string.ENTER_YOUR_PHONE));
		        RegisterPhoneFragment rp = (RegisterPhoneFragment) adapter.getItem(phonePage);
		        rp.setProgressVisibility(View.GONE);
            } else {
                try {
     			// Example: a locale with phoneCountry 44 gives mCountry +44; the plus is stripped
     			// again to parse 44, which libphonenumber maps to region GB, and that region is
     			// stored as the app country.
     			mCountry = String.format("+%s", String.valueOf(data.locale.phoneCountry));
     			app.setSavedCountry(mCountry);
     			int icountryCode = Integer.parseInt(mCountry.replace("+", ""));
     			String country_str =  PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(icountryCode);
     			getSmugApplication().setCountry(country_str);
     			// Parsing against the locale's ISO country can throw NumberParseException, which
     			// is caught below and reported as a bad number for that country.
     			mPhoneNumber = new SmugPhoneNumber(data.phone, data.locale.isoCountry);
     			if (mPhoneNumber.hasValidNumber()) {
     				canRegisterPhone(mPhoneNumber.getNumber());
     			} else {
     				showToast(getResources().getString(R.string.ENTER_VALID_PHONE));
     			    RegisterPhoneFragment rp = (RegisterPhoneFragment) adapter.getItem(phonePage);
     			    rp.setProgressVisibility(View.GONE);
     			}
                } catch (NumberParseException e) {
     			e.printStackTrace();
     			showToast(String.format(getString(R.string.BAD_PHONE_FOR_COUNTRY), data.phone,
     					data.locale.displayCountry));
     			RegisterPhoneFragment rp = (RegisterPhoneFragment) adapter.getItem(phonePage);
     			rp.setProgressVisibility(View.GONE);
                }
            }
        }
    }   
    
    
    /**
     * Lets the phone page hand the user over to the email route.
     */
    @Override
    public void switchEmail() {
    	
    	actionBarEmail();
    	showPage(emailPage);
    }
    
    /**
     * A null payload or email only shows a toast. Otherwise the email is kept both in mEmail and
     * in the app preference before the server check.
     */
    @Override
    public void consumeEmail(RegisterEmailFragment.EmailData data) {
    	
        if (data == null || data.email == null) {
    		showToast(getString(R.string.ENTER_VALID_EMAIL));
    		RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
		    rp.setProgressVisibility(View.GONE);
    	} else {
            // mCountry is taken from the email page's locale in the same +code form as on the
            // phone route.
            mCountry = String.format("+%s", String.valueOf(data.locale.phoneCountry));
            app.setSavedCountry(mCountry);	
            mEmail = data.email;
            setEmail(data.email);
            canRegisterEmail(mEmail);
        }
    }
    
    
	@Override
	public void switchPhone() {
		actionBarPhone();
		showPage(phonePage);
	}
	/**
	 * Same as a back press, so from the verification page it returns to the email or phone page
	 * depending on mEmail.
	 */
	@Override
	public void redoEmail() {
		pageBack();
	}
	
	/**
	 * Jumps to the gender page without changing the action bar title.
	 */
	@Override
	public void skipButton() {
		showPage(genderPage);
	}
	/**
	 * Confirms before sending the verification SMS; cancel only closes the dialog. On confirm, the
	 * SMS request runs on the Facebook SDK's shared executor, off the UI thread, and then starts
	 * the sixty-second missed-SMS timer.
	 */
	@Override
	public void textAlert() {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
				builder.setTitle(getString(R.string.SMS_TITLE))
					   .setMessage(getString(R.string.SMS_MESSAGE))
					   .setNegativeButton(getString(R.string.SMS_NEGATIVE), null)
					   .setPositiveButton(getString(R.string.SMS_POSITIVE), 
							   new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int id) {
										Settings.getExecutor().execute(new Runnable() {
											@Override
											public void run() {
												getApi().sendText(mPhoneNumber.getNumber(), null, "");
									 			noSmsHandler.postDelayed(noSmsRunnable, 60000); //Only call didNotGetSms if they don't receive a response in 60 seconds
									 			// Switch to the "Sent" RegisterVerifyFragment.
										        RegisterVerifyFragment rf = (RegisterVerifyFragment) adapter.getItem(verificationPage);
										    	rf.showVerifyLayout();
									    	}
										});
				 					}
								})
					   .show();
			}
		});

	}
	
	/**
	 * Confirms before sending the verification email. On confirm, getDeviceToken runs on the
	 * Facebook SDK's executor, so the token lookup and the send do not run on the UI thread.
	 */
	@Override
	public void emailAlert() {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
				builder.setTitle(getString(R.string.EMAIL_TITLE))
					   .setMessage(getString(R.string.EMAIL_MESSAGE))
					   .setNegativeButton(getString(R.string.CANCEL), null)
					   .setPositiveButton(getString(R.string.SEND), 
							   new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int id) {
										Settings.getExecutor().execute(new Runnable() {
											@Override
											public void run() {
												getDeviceToken();
									    	}
										});
				 					}
								})
					   .show();
			}
		});

	}
	/**
	 * A null gender keeps the user on the gender page with a toast; otherwise the details page
	 * opens.
	 */
	@Override
	public void consumeGenderData(RegisterGenderFragment.GenderData data) {
		// Save gender.
		if (data.gender != null){
			mGender = data.gender;
			actionBarDetails();
			showPage(detailsPage);
		}else{
			showToast(getString(R.string.REGISTER_GENDER_ERROR));
		}
	}
	
	/**
	 * Stores the gender and opens the details page, then broadcasts the profile fields locally
	 * under FACEBOOK_DETAILS, with extras first, last, bday and icon, to any listener registered
	 * with the local broadcast manager.
	 */
	@Override
	public void moveToDetails(final String gender, final String firstName, final String lastName, final String birthday, String iconUrl){
		mGender = gender;
		actionBarDetails();
		showPage(detailsPage);	
		
		Intent i = new Intent("com.evdavex.smugchat.FACEBOOK_DETAILS");
		i.putExtra("first", firstName).putExtra("last", lastName).putExtra("bday", birthday).putExtra("icon", iconUrl);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.sendBroadcast(i);
		
	}
	
	/**
	 * Checks first name, last name and password in that order and stops at the first failure with
	 * a toast; a four-character password passes and a three-character one fails.
	 */
	@Override
	public void consumeDetailsData(final RegisterDetailsFragment.ProfileData data, final RegisterDetailsFragment frag) {
		final SmugApiConnector api = getApi();
		
		final String urldata = data.iconUrl;
		if (data.firstName == null || data.firstName.length() == 0) {
			showToast(getString(R.string.ENTER_FIRST_NAME));
		} else if (data.lastName == null || data.lastName.length() == 0) {
			showToast(getString(R.string.ENTER_LAST_NAME));
		} else if (data.password == null || data.password.length() == 0) {
			showToast(getString(R.string.ENTER_PASSWORD));
		} else if (data.password.length() < 4) {
			showToast(getString(R.string.PASSWORD_TOO_SHORT));
		} else {
			final SmugApiConnector.RegistrationData registration;
			Log.v("Registration", "Attempt to fire the intro process off");
			// A non-null mEmail picks email registration; otherwise phone registration uses
			// mPhoneNumber. A null or empty birthday is sent as 00/00/0000.
			if (mEmail != null) {
				registration = new SmugApiConnector.RegistrationData(mEmail, data.firstName,
					data.lastName, data.password, (data.birthday != null && data.birthday.length() > 0) ? 
						data.birthday : "00/00/0000", mGender, data.iconUrl, mCountry);
			} else {
				registration = new SmugApiConnector.RegistrationData(mPhoneNumber, data.firstName,
						data.lastName, data.password, (data.birthday != null && data.birthday.length() > 0) ? 
							    data.birthday : "00/00/0000", mGender, data.iconUrl, mCountry);
			}
			// registerUser also carries the Facebook id and token map; these are an empty string
			// and an empty map unless the Facebook route filled them.
			api.registerUser(registration,fbid, facebooktokens, new InfoConsumer<UserInfo>() {
				@Override
				public void consume(final UserInfo value) {
					
					RegisterDetailsFragment rf = (RegisterDetailsFragment) adapter.getItem(detailsPage);
				
					// Successfully registered.  Fire that intro intent!
					final SmugApplication application = getSmugApplication();
					final SmugUser user = application.getSmugUser();
					// Registration success alone does not finish the flow. The user is first
					// logged in with the same registration data, and only the login callback
					// queues the database reset and leaves for the splash screen.
					user.login(RegistrationActivity.this, registration, 
						new InfoConsumer<UserInfo>() {
						@Override
						public void consume(UserInfo value) {
							// The clear and the inbox rebuild run as a DbSpool task, and the
							// splash activity starts from inside that task after the local tables
							// are reset.
							application.getDbSpool().enqueue(new DbSpool.DbTask() {

								@Override
								public void executeDbTask(DbHelper db) {
										db.clearUserData();
										db.recreateInboxTable(LocalBroadcastManager.getInstance(RegistrationActivity.this));
									
										Intent i = new Intent(RegistrationActivity.this, SplashActivity.class);
										// CLEAR_TOP together with finish removes this activity
										// from the stack; the comingfrom extra marks the launch as
										// coming from registration.
										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										i.putExtra("comingfrom", "registration");
										startActivity(i);
										finish();
									
								}
								
							});
							
						}
						
					});
				}
				
				// Hides the details spinner and picks the message by whether a profile picture URL
				// was supplied: with one it shows a generic failure, without one a missing-picture
				// message.
				@Override
				public void error(String code, String message) {
					super.error(code, message);
					RegisterDetailsFragment rp = (RegisterDetailsFragment) adapter.getItem(detailsPage);
			        rp.setProgressVisibility(View.GONE);
			        
			        if(urldata != null && !"".equals(urldata)){
			        	showToast(getString(R.string.REGISTRATION_FAILED));
			        	
			        }else{
			        	showToast(getString(R.string.REGISTRATION_MISSING_PIC));
			        }
				}

			});
		}
	}
	
	/**
	 * Runs from the delayed runnable. Unless stopSmsRunner was called, it posts a missed_sms
	 * analytics event carrying the phone number, and both callbacks ignore the reply.
	 */
	private void didNotGetSms(){
		if(stopNoSmsRunner == false){
			HashMap<String, String> sharemap = new HashMap<String, String>();
			sharemap.put("phone", mPhoneNumber.getNumber());
			Log.e("Hmm... ", "Why didn't I get the SMS?  Better call the chief!");
			getApi().postArrayAnalytics(sharemap, "missed_sms", "event", new SmugApiConnector.ApiConsumer() {
				@Override
				public void consume(final JSONObject object) {
					return;
				}
				@Override
				public void error(String code, String message) {
					return;
				}	
			});
		}
	}
	
	/**
	 * Setting the flag turns the pending sixty-second check into a no-op; the runnable itself
	 * stays posted.
	 */
	public void stopSmsRunner(){
		stopNoSmsRunner = true;
	}
	
	/**
	 * Starts Facebook sign-up. Any active session is closed and its token cleared, and a new
	 * session is built. A session that loaded a cached token is opened and queried for the user's
	 * profile right here. A fresh session is opened, and the profile request happens later in
	 * onActivityResult once login returns.
	 */
	public void registerThroughFacebook(final View view) {
		if(ConnectivityHelper.checkConnection(this)) {
			try {
				// getActiveSession can return null when no session exists; catching Throwable lets
				// registration continue in that case.
				Session.getActiveSession().closeAndClearTokenInformation();
			}catch(Throwable t) {
				t.printStackTrace();
			}
			final Session session = new Session.Builder(view.getContext()).build();
			sess = session;
			// CREATED_TOKEN_LOADED means a cached token was found, so the profile can be requested
			// straight away.
			if(SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) && !session.isOpened()) {
				
				openFacebookSession(this, session);
			
				Request.newMeRequest(session, 
						new Request.GraphUserCallback () {

							@Override
							public void onCompleted(final GraphUser user, Response response) {
								if(response.getError()!= null) {
									Log.e("Facebook Graph User Response Error", response.getError().getErrorMessage());
									Log.e("Facebook Response Error Type", response.getError().getErrorType());					
									return;
								}

								// Only a profile with a non-empty email continues. The token and
								// its expiry are stored for registerUser before the server check
								// in setFacebookInfo.
								if(((String) response.getGraphObject().getProperty("email")) !=null && !response.getGraphObject().getProperty("email").toString().equals("")) {
									facebooktokens.put("fb_token", sess.getAccessToken());											
									facebooktokens.put("fb_token_expire", sess.getExpirationDate().toString());
									setFacebookInfo(user, ((String) response.getGraphObject().getProperty("email")));
								} else {

										// Without an email the user stays on the email page, and a
										// facebook_registration_fail event is posted whose reply
										// is ignored.
										RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
										if(rp != null) {
											showToast(getString(R.string.ENTER_VALID_EMAIL));
											rp.setProgressVisibility(View.GONE);
											HashMap<String, String> sharemap = new HashMap<String, String>();
											sharemap.put("reason", "Couldn't find the email address.  Probably not a verified FB account");
											getApi().postArrayAnalytics(sharemap, "facebook_registration_fail", "event", new SmugApiConnector.ApiConsumer() {
												@Override
												public void consume(final JSONObject object) {
													return;
												}
												@Override
												public void error(String code, String message) {
													return;
												}	
											});
										}	
								}
							}
						}).executeAsync();

				return;
			}
			// Any state other than CREATED or a loaded token throws FacebookException out to the
			// caller.
			if(!SessionState.CREATED.equals(session.getState())) {
				throw new FacebookException();
			}
			openFacebookSession(this, session);
		} else {
			ConnectivityHelper.showAlert(this);
		}
	}

	/**
	 * Makes the session active and opens it for read with the email and user_birthday permissions;
	 * the status callback reacts only to exceptions, by hiding the email page spinner.
	 */
	public void openFacebookSession(final Activity activity, final Session session) {
		Session.setActiveSession(session);
		List<String> permissionNeeds = Arrays.asList("email","user_birthday");
		session.openForRead(new Session.OpenRequest(activity).setPermissions(permissionNeeds)
				.setCallback(new Session.StatusCallback() {
					// Registering a callback to tell us when the Session state changes 
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// Print exception in debugging mode
						if(exception != null) {
							Log.e("Facebook Session Callback Error", exception.getMessage());
							exception.printStackTrace();
							RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
							rp.setProgressVisibility(View.GONE);
						}
					}
				}));
	}

	
	/**
	 * Runs the server's can-register check for the Facebook email. Status ok builds the whole
	 * profile from the Graph user and submits it through consumeDetailsData without user input.
	 * Status verified skips to the gender page. Any other status, a missing status or a failed
	 * read shows the already-registered message.
	 */
	public void setFacebookInfo(final GraphUser user, final String eml) {
	
		try {
			RegisterEmailFragment epage = (RegisterEmailFragment) adapter.getItem(emailPage);
			epage.setEmail(eml);
			getApi().checkCanRegister(eml, "email", new SmugApiConnector.ApiConsumer(){
				@Override
				public void consume(final JSONObject response) {
					if ((response!= null) && (response.has("status") == true)){
						try {
							String status = (String) response.get("status");
							if(status.equals("ok")) {

								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if (user != null) {
											
											/* 
											 * This scrolls around the user object from Facebook.  Not all of the values are always there
											 * so we wrap each in a not null 
											 * */
											String firstName = "", lastName="", birthday = "", gender ="", locale="";
											String email = eml;
											JSONObject juser;
											// fbid is reset before each attempt, so an id from an
											// earlier profile is not sent.
											fbid= "";
											mEmail = email;
											if(user.getInnerJSONObject() != null) {
												juser = user.getInnerJSONObject();
												try {
													if(juser.has("gender"))
														gender = juser.getString("gender");
													// A locale such as en_US keeps only the part after
													// the underscore, US, which becomes dialing code 1
													// below. A locale without an underscore is passed
													// whole, and libphonenumber returns 0 for a region
													// it does not know.
													if(juser.has("locale")) {
														locale = juser.getString("locale");
														if (locale.contains("_")) {
															locale = (locale.split("_"))[1];
														}
													}

												}catch(JSONException j) {

												}
												// Convert the region to its dialing country code
												locale = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(locale));
											}
											
											if(user.getId() != null)
												fbid = user.getId();
											if(user.getFirstName() != null)
												firstName = user.getFirstName();
											if(user.getLastName() != null)
												lastName = user.getLastName();

											if(user.getLastName() != null)
												birthday = user.getBirthday();


											// Here mCountry holds bare digits such as 1, without
											// the plus sign; it is 0 for an unknown region and an
											// empty string when the user has no inner JSON.
											mCountry = locale;

											// The password comes from nextSessionId instead of
											// being typed by the user.
											String password = ""+nextSessionId();

											// The gender from the user map wins; the gender read
											// from the inner JSON is used only when that value is
											// null or empty.
											Object fbGender = user.asMap().get("gender");
											mGender = fbGender != null ? fbGender.toString() : null;
											if(mGender==null || mGender.equals(""))
												mGender = gender;

											// The picture URL is built from the Graph username.
											// setProfileData fills the details page and returns
											// the ProfileData that consumeDetailsData then
											// validates and submits.
											String pictureURL = "https://graph.facebook.com/" + user.getUsername() + "/picture";
											RegisterDetailsFragment rf = (RegisterDetailsFragment) adapter.getItem(detailsPage);
											RegisterDetailsFragment.ProfileData pd = rf.setProfileData(firstName, lastName, password, birthday, pictureURL);

											SmugApiConnector.RegistrationData registration = 
													new SmugApiConnector.RegistrationData(mEmail, firstName,
															lastName, password, birthday, mGender, pictureURL, locale);

											consumeDetailsData(pd, rf); 


										}
									}
								});

							}else if(status.equals("verified")) {
								// A verified email skips verification: the email is saved, the
								// verify page is refreshed and the gender page is shown, as in
								// canRegisterEmail.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
									        setEmail(eml);
									        adapter.notifyDataSetChanged();
									    	RegisterVerifyFragment rf = (RegisterVerifyFragment) adapter.getItem(verificationPage);
											rf.refresh(eml);
											adapter.notifyDataSetChanged();
				
											RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
											rp.setProgressVisibility(View.GONE);
											showPage(genderPage);
											
									}
								});
							}  else {
								showToast(getString(R.string.EMAIL_ALREADY_REGISTERED));
							    RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
							    rp.setProgressVisibility(View.GONE);

							}
						} catch(Exception ex) {
							//Exception response if there isn't a properly formatted email from facebook
							showToast(getString(R.string.EMAIL_ALREADY_REGISTERED));
						    RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
						    rp.setProgressVisibility(View.GONE);

						}
					}else {
						// The API didn't return the expected status
						showToast(getString(R.string.EMAIL_ALREADY_REGISTERED));
					    RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
					    rp.setProgressVisibility(View.GONE);

					}

				}
				// Only the ServerError code is handled, by showing the server's message and hiding
				// the spinner; other codes leave the page unchanged.
				@Override
				public void error(String code, String message){
					//Server side errors like no verificationemail and the like.
					if(code.equals("ServerError")){
						showToast(message);
						RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
						rp.setProgressVisibility(View.GONE);
					}
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws a uniform 130-bit value and writes it in base 32, five bits per digit, so the result
	 * has at most 26 digits, and fewer when the leading bits are zero.
	 */
	public String nextSessionId() {
		return new BigInteger(130, random).toString(32);
	}
	
	
	@Override
	public void setFacebookGender(String genderStr) {
		mGender = genderStr;
	}
	
	public boolean getSkippedRegistration(){
		return skippedRegistration;
	}
	public void setSkippedRegistration(boolean value){
		skippedRegistration = value;
		return;
	}
	
	/**
	 * Each actionBar helper sets the title and subtitle for one page; callers pair it with
	 * showPage.
	 */
	private void actionBarPhone(){
		actionBar.setTitle(getString(R.string.PHONE_INFO));
		actionBar.setSubtitle(getString(R.string.ENTER_YOUR_PHONE));
	}
	
	private void actionBarEmail(){
		actionBar.setTitle(Html.fromHtml(getString(R.string.EMAIL_INFO)));
		actionBar.setSubtitle(getString(R.string.ENTER_YOUR_EMAIL));
	}
	
	private void actionBarVerifyEmail(){
		actionBar.setTitle(Html.fromHtml(getString(R.string.EMAIL_VERIFICATION)));
		actionBar.setSubtitle(getString(R.string.EMAIL_SENT_TO));
	}
	private void actionBarVerifyPhone(){
		actionBar.setTitle(Html.fromHtml(getString(R.string.SMS_VERIFICATION)));
		actionBar.setSubtitle(getString(R.string.CONFIRM_YOUR_PHONE));
	}
	
	private void actionBarGender(){
		actionBar.setTitle(Html.fromHtml(getString(R.string.GENDER)));
		actionBar.setSubtitle(getString(R.string.CHOOSE_YOUR_GENDER));
	}
	
	private void actionBarDetails(){
		actionBar.setTitle(Html.fromHtml(getString(R.string.PROFILE_INFO)));
		actionBar.setSubtitle(getString(R.string.ENTER_YOUR_DETAILS));
	}
	
    /**
     * Maps the current page to the previous step. Phone or email starts the intro screen and
     * finishes. Verification, or details when registration was skipped, returns to email or phone,
     * chosen by mEmail, and gender does the same. Otherwise details returns to gender. Any other
     * index starts the intro screen without finishing.
     */
    public void pageBack() {
    	int page = mPager.getCurrentItem();
    	 
    	if((page == phonePage) || (page == emailPage)){
    		Intent i = new Intent(this, IntroActivity.class);
    		startActivity(i);
    		finish();
    		
    	}else if((page == verificationPage) || 
    			((page == detailsPage) && getSkippedRegistration()) ){
    		if(mEmail != null){
    			actionBarEmail();
    			showPage(emailPage);
    		}else{
    			actionBarPhone();
    			showPage(phonePage);
    		}
        }else if(page == genderPage ){
        	if(mEmail != null){
    			actionBarEmail();
    			showPage(emailPage);
    		}else{
    			actionBarPhone();
    			showPage(phonePage);
    		}
        }else if(page == detailsPage ){
        	actionBarGender();
        	showPage(genderPage);
        }else{
        	startActivity(new Intent(this, IntroActivity.class));
        }
    }
    /**
     * A negative index finishes the activity instead of moving the pager. The child-count log
     * shows how many page views the pager holds at that moment.
     */
    private void showPage(int pageNum) {
    	Log.v("Registration", "Show page " + pageNum);
    	Log.v("Registration", "Children " + mPager.getChildCount());

    	if (pageNum < 0) {
    		finish();
    	} else {
    		mPager.setCurrentItem(pageNum);
    	}
    }
    @Override
    public String getEmail(){
    	return mEmail;
    }
    @Override
    public SmugPhoneNumber getPhoneNumber(){
    	return mPhoneNumber;
    }
    /**
     * Writes the main_email preference and does not touch mEmail, so calling setEmail alone does
     * not switch the route.
     */
    public void setEmail(String email) {
        getSmugApplication().setApplicationPreference("main_email", email);
    }
    
    /**
     * Falls back to an empty registration id when GcmUtil.verifyServices fails or the token
     * request throws, and still sends the email.
     */
    public void getDeviceToken(){
		String registrationid = "";
		if (GcmUtil.verifyServices(this)) {
			try {
				registrationid= GcmUtil.getToken(this);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		sendEmail(registrationid);
	}
    /**
     * Asks the server to send the confirmation email along with the GCM id. On API 15 and up it
     * then opens the user's email app through a main-selector intent.
     */
    @TargetApi(15)
    public void sendEmail(String registrationid){
    	getApi().sendConfirmationEmail(mEmail, registrationid);
    	if (Build.VERSION.SDK_INT>= 15) {
			startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL));
		}
    }
    
	/**
	 * Can be called from any thread because it posts to the UI thread; its only button moves on to
	 * the gender page.
	 */
	@Override
	public void textVerifiedAlert() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
				builder.setTitle(getString(R.string.VERIFIED_TITLE))
					   .setMessage(getString(R.string.VERIFIED_MESSAGE))
					   .setPositiveButton(getString(R.string.OKAY), 
							   new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int id) {

										actionBarGender();
										showPage(genderPage);
										
				 					}
								})
					   .show();
			}
		});
	}
	/**
	 * Asks the server whether the number is free. Status ok opens the verification page with the
	 * localized number and then the SMS confirm dialog. Any other status or a failed read shows
	 * the already-registered message. A response without a status changes nothing, and the error
	 * callback acts only on the ServerError code.
	 */
	protected void canRegisterPhone(final String phoneNumber) {
		try {
			getApi().checkCanRegister(phoneNumber, "phone", new SmugApiConnector.ApiConsumer(){
				@Override
				public void consume(final JSONObject response) {
					if ((response!= null) && (response.has("status") == true)){
						try{
							String status = (String) response.get("status");
							if(status.equals("ok")){
								runOnUiThread(new Runnable() {
			
									@Override
									public void run() {
										actionBarVerifyPhone();
										showPage(verificationPage);
								
				
										RegisterPhoneFragment rp = (RegisterPhoneFragment) adapter.getItem(phonePage);
										rp.setProgressVisibility(View.GONE);
										RegisterVerifyFragment rf = (RegisterVerifyFragment) adapter.getItem(verificationPage);
										rf.refresh(mPhoneNumber.getLocalizedNumber());
										textAlert();
									}
								});
								// The page switch is posted to the UI thread, while the keyboard
								// is hidden directly in this callback.
								if(getCurrentFocus() != null) {
									InputMethodManager manager = (InputMethodManager) RegistrationActivity.this.getSystemService(INPUT_METHOD_SERVICE);
									manager.hideSoftInputFromWindow(RegistrationActivity.this.getCurrentFocus().getWindowToken(), 0);
								}
							}else {
								showToast(getString(R.string.PHONE_ALREADY_REGISTERED));
								RegisterPhoneFragment rp = (RegisterPhoneFragment) adapter.getItem(phonePage);
								rp.setProgressVisibility(View.GONE);
							}
						}catch(Exception ex) {
							showToast(getString(R.string.PHONE_ALREADY_REGISTERED));
							RegisterPhoneFragment rp = (RegisterPhoneFragment) adapter.getItem(phonePage);
							rp.setProgressVisibility(View.GONE);
						}
					}
				}
				@Override
				public void error(String code, String message){
					if(code.equals("ServerError")){
						RegisterPhoneFragment rp = (RegisterPhoneFragment) adapter.getItem(phonePage);
						rp.setProgressVisibility(View.GONE);
						showToast(message);
					}
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Runs the same check for an email. Status ok saves the email, refreshes and shows the verify
	 * page, and asks whether to send the verification email. Status verified skips to the gender
	 * page. Any other status, a missing status or a failed read shows the already-registered
	 * message.
	 */
	protected void canRegisterEmail(final String email) {
		try {
			getApi().checkCanRegister(email, "email", new SmugApiConnector.ApiConsumer(){
				@Override
				public void consume(final JSONObject response) {
					if ((response!= null) && (response.has("status") == true)){
						try{
							String status = (String) response.get("status");
							if(status.equals("ok")){
								runOnUiThread(new Runnable() {
			
									@Override
									public void run() {
											setEmail(email);
										    adapter.notifyDataSetChanged();
									    
									    	RegisterVerifyFragment rf = (RegisterVerifyFragment) adapter.getItem(verificationPage);
											rf.refresh(email);
											adapter.notifyDataSetChanged();
				
											actionBarVerifyEmail();
											showPage(verificationPage);
					
											// Ask whether to send the verification email
											emailAlert();
											RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
											rp.setProgressVisibility(View.GONE);
											
											if(getCurrentFocus() != null) {
												InputMethodManager manager = (InputMethodManager) RegistrationActivity.this.getSystemService(INPUT_METHOD_SERVICE);
												manager.hideSoftInputFromWindow(RegistrationActivity.this.getCurrentFocus().getWindowToken(), 0);
											}
			
										
									}
								});

							}else if(status.equals("verified")){
								runOnUiThread(new Runnable() {
									
								@Override
								public void run() {
									        setEmail(email);
									        adapter.notifyDataSetChanged();
									    	RegisterVerifyFragment rf = (RegisterVerifyFragment) adapter.getItem(verificationPage);
											rf.refresh(email);
											adapter.notifyDataSetChanged();
				
											RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
											rp.setProgressVisibility(View.GONE);
											showPage(genderPage);
											
									}
								});
							} else {
								showToast(getString(R.string.EMAIL_ALREADY_REGISTERED));
							    RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
							    rp.setProgressVisibility(View.GONE);
							}
						} catch(Exception ex) {
							showToast(getString(R.string.EMAIL_ALREADY_REGISTERED));
						    RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
						    rp.setProgressVisibility(View.GONE);
						}
					}else {
						showToast(getString(R.string.EMAIL_ALREADY_REGISTERED));
					    RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
					    rp.setProgressVisibility(View.GONE);
					}

				}
				@Override
				public void error(String code, String message){
					//Server side errors like no verificationemail and the like.
					if(code.equals("ServerError")){
						showToast(message);
						RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
						rp.setProgressVisibility(View.GONE);
					}
				}
				
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	
	/**
	 * Handles the local EMAIL_VERIFIED broadcast: it starts this activity again, then moves
	 * through the email page to the gender page with the details title.
	 */
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Intent restart = new Intent(RegistrationActivity.this, RegistrationActivity.class);
			restart.setFlags(android.R.id.background);
			startActivity(restart);
			
			showPage(emailPage);
			actionBarDetails();
			showPage(genderPage);
		}
		
	}
	
	/**
	 * Forwards the result to the Facebook helper first, so a login that just finished opens the
	 * active session; if that session is open, the profile request repeats the email check used in
	 * registerThroughFacebook. A null active session throws inside the try, and the catch hides
	 * the email spinner.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			uiHelper.onActivityResult(requestCode, resultCode, data);
			
			Session session = Session.getActiveSession();
			sess = session;
			if(session.isOpened()) { 
				Request.newMeRequest(session, new Request.GraphUserCallback() { 
					@Override
					public void onCompleted(final GraphUser user, Response response) {
					
						if(response.getError() != null) {
							return;
						}

						// Same rule as on the cached-token path: tokens are stored only when the
						// profile has a non-empty email.
						if(((String) response.getGraphObject().getProperty("email")) != null && !response.getGraphObject().getProperty("email").toString().equals("")) {
							facebooktokens.put("fb_token", sess.getAccessToken());											
							facebooktokens.put("fb_token_expire", sess.getExpirationDate().toString());
							setFacebookInfo(user,(String)(response.getGraphObject().getProperty("email")));
						} else {
							// A NullPointerException here is swallowed, leaving the email page as
							// it is.
							try {
								RegisterEmailFragment rp = (RegisterEmailFragment) adapter.getItem(emailPage);
								if(rp != null) {
									rp.setProgressVisibility(View.GONE);
									showToast(getString(R.string.ENTER_VALID_EMAIL));
									
									HashMap<String, String> sharemap = new HashMap<String, String>();
									sharemap.put("reason", "Couldn't find the email address.  Probably not a verified FB account");
									getApi().postArrayAnalytics(sharemap, "facebook_registration_fail", "event", new SmugApiConnector.ApiConsumer() {
										@Override
										public void consume(final JSONObject object) {
											return;
										}
										@Override
										public void error(String code, String message) {
											return;
										}	
									});
								}
							} catch(NullPointerException npe) {

							}
						}
					}
				}).executeAsync();

			}
		} catch (Exception e) {
			// On failure, just hide the email progress instead of erroring the user out.
			((RegisterEmailFragment) adapter.getItem(emailPage)).setProgressVisibility(View.GONE);
		}
		
	}
}
