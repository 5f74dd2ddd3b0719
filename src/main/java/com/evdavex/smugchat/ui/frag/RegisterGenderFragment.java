/*
 * Lets the user pick a gender during registration, or fetch their profile details through Facebook
 * login. Tapping an icon updates both icons and broadcasts the choice locally. It also enables the
 * next button, which passes GenderData to RegistrationActivity. The Facebook button opens a
 * session for the fragment. The "me" request either follows right away when a token is cached, or
 * follows in onActivityResult once login completes. Its result goes to moveToDetails. A
 * UiLifecycleHelper is created in onCreate and receives every later lifecycle callback and
 * activity result.
 */
package com.evdavex.smugchat.ui.frag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.net.ConnectivityHelper;
import com.evdavex.smugchat.ui.activity.RegistrationActivity;
import com.facebook.FacebookException;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

public class RegisterGenderFragment extends Fragment {

	/**
	 * Carries "male" or "female" as produced by getGender.
	 */
	public static class GenderData {
		public final String gender;

		protected GenderData(String gender) {
			this.gender = gender;
		}
	}

	/**
	 * Host contract; the calls in this class are made by casting the activity to
	 * RegistrationActivity.
	 */
	public interface RegisterGenderActivity {
		public void moveToDetails(String gender, String firstName, String lastName, String birthday, String iconUrl);

		public void consumeGenderData(GenderData data);
	}

	private static final String GENDER_MALE = "male";
	private static final String GENDER_FEMALE = "female";

	private ImageView maleIcon;
	private ImageView femaleIcon;
	private Button next;
	/**
	 * Defaults to false, so saved state records female even when no icon was tapped, and a
	 * restored view then preselects female.
	 */
	private boolean isMale;

	private UiLifecycleHelper uiHelper;
	private static final String GENDER = "gender";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper must be created before onResume and the other forwarded callbacks use it; its
		// status callback only logs the state name.
		uiHelper = new UiLifecycleHelper(getActivity(), new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.i("UILifecycleHelper State:", state.name());
			}
		});
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.registration_gender, container, false);

		if (v != null) {

			maleIcon = (ImageView) v.findViewById(R.id.male_icon);
			femaleIcon = (ImageView) v.findViewById(R.id.female_icon);
			next = (Button) v.findViewById(R.id.sign_up_gender_continue);

			// Re-applies a saved choice, which also re-sends the gender broadcast and re-enables
			// the next button.
			if (savedInstanceState != null && savedInstanceState.containsKey(GENDER)) {
				if(savedInstanceState.getString(GENDER).equalsIgnoreCase(GENDER_MALE)) {
					selectMale();
				} 
				else if (savedInstanceState.getString(GENDER).equalsIgnoreCase(GENDER_FEMALE)) {
					selectFemale();
				}
			}

			femaleIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectFemale();
				}
			});

			maleIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectMale();
				}
			});

			final RegisterGenderFragment fragment = this;

			// These Facebook SDK settings are global and are added again on each view creation.
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
			Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);

			// Launch Facebook session
			v.findViewById(R.id.sign_up_gender_facebook_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {

					if (ConnectivityHelper.checkConnection(getActivity())) {
						// A fresh session is built on each tap. CREATED_TOKEN_LOADED means a
						// cached token, so it is opened and the profile requested at once. CREATED
						// means login is needed, and the result arrives in onActivityResult. Any
						// other state throws FacebookException, an unchecked exception, from the
						// click handler.
						Session session = new Session.Builder(view.getContext()).build();
						if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
							if (!session.isOpened()) {
								openFacebookSession(fragment, session);
								Request.newMeRequest(session, new Request.GraphUserCallback() {
					
									@Override
									public void onCompleted(GraphUser user, Response response) {
										if (response.getError() != null) {
											Log.e("Facebook Graph User Response Error", response.getError().getErrorMessage());
											Log.e("Facebook Response Error Type", response.getError().getErrorType());
										}
										// Called even after an error; a null user leaves every
										// detail null.
										moveToDetails(user);
									}
								}).executeAsync();
							}
						} 
						else {
							if (SessionState.CREATED.equals(session.getState())) {
								openFacebookSession(fragment, session);
							} else {
								throw new FacebookException();
							}
						}
					}
					else {
						ConnectivityHelper.showAlert(getActivity());
					}

				}
			});
		}

		return v;
	}

	/**
	 * isMale decides the saved value, so an untouched screen saves "female".
	 */
	public void onSaveInstanceState(Bundle outState) {
		if(isMale) {
			outState.putString(GENDER, GENDER_MALE);
		}
		else {
			outState.putString(GENDER, GENDER_FEMALE);
		}
		
		super.onSaveInstanceState(outState);
	};

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
		// Hides the soft keyboard; any failure, such as a missing view or window token, is
		// ignored.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch(Exception e) {}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		uiHelper.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The helper gets the result first, so the session can finish the login before isOpened is
		// checked.
		uiHelper.onActivityResult(requestCode, resultCode, data);

		Session session = Session.getActiveSession();

		// Any activity result received while the active session is open triggers a profile
		// request.
		if(session.isOpened()) {
			Request.newMeRequest(session, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (response.getError() != null) {
						Log.e(response.getError().getErrorType(), response.getError().getErrorMessage());
					}
					moveToDetails(user);
				}
			}).executeAsync();
		}

	}

	private void selectMale() {		

		maleIcon.setImageDrawable(getResources().getDrawable(R.drawable.male_selected));
		femaleIcon.setImageDrawable(getResources().getDrawable(R.drawable.female));
		isMale = true;

		// Local broadcast with a boolean extra under the "gender" key, true for male, for
		// receivers elsewhere in the app.
		Intent i = new Intent("com.evdavex.smugchat.GENDER");
		i.putExtra(GENDER, isMale);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
		manager.sendBroadcast(i);

		next.setTextColor(getResources().getColor(R.color.smug_green));
		// The next button becomes usable only after a choice; getGenderData reads isMale at tap
		// time, not at selection time.
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity act = getActivity();
				if (act instanceof RegistrationActivity) {
					((RegistrationActivity) act).consumeGenderData(getGenderData());
				}
			}
		});
	}

	private void selectFemale() {
		femaleIcon.setImageDrawable(getResources().getDrawable(R.drawable.female_selected));
		maleIcon.setImageDrawable(getResources().getDrawable(R.drawable.male));
		isMale = false;

		Intent i = new Intent("com.evdavex.smugchat.GENDER");
		i.putExtra(GENDER, isMale);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
		manager.sendBroadcast(i);

		next.setTextColor(getResources().getColor(R.color.smug_green));
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity act = getActivity();
				if (act instanceof RegistrationActivity) {
					((RegistrationActivity) act).consumeGenderData(getGenderData());
				}
			}
		});
	}

	private void openFacebookSession(Fragment frag, Session session) {

		// Making it the active session lets onActivityResult find it with
		// Session.getActiveSession.
		Session.setActiveSession(session);

		// Opening with the fragment sends the login result to this fragment's onActivityResult; it
		// asks for birthday access, and its callback only logs errors.
		session.openForRead(new Session.OpenRequest(frag)
		.setPermissions("user_birthday")
		.setCallback(new Session.StatusCallback() {

			@Override
			public void call(Session session,
					SessionState state, Exception exception) {
				if (exception != null) {
					Log.e("Facebook Session Callback Error", exception.getMessage());
					exception.printStackTrace();
				}
			}
		}));
	}

	/**
	 * Copies only non-null profile fields; the gender comes from the "gender" property, and the
	 * icon URL is built from the username.
	 */
	private void moveToDetails(GraphUser user) {
		String firstName = null;
		String lastName = null;
		String birthday = null;
		String iconUrl = null;
		String gender = null;

		Activity act = getActivity();
		if (act instanceof RegistrationActivity) {

			// The graph request yields no user when it failed
			if (user != null) {
				if (user.getFirstName() != null) {
					firstName = user.getFirstName();
				}
				if (user.getLastName() != null) {
					lastName = user.getLastName();
				}
				if (user.getBirthday() != null) {
					birthday = user.getBirthday();
				}
				if (user.getProperty("gender") != null) {
					gender = (String) user.getProperty("gender");
				}
				if (user.getUsername() != null) {
					// Graph picture endpoint for that username; no URL is built without a
					// username.
					iconUrl = "https://graph.facebook.com/" + user.getUsername() + "/picture";
				}
			}

			((RegistrationActivity) act).moveToDetails(gender, firstName, lastName, birthday, iconUrl);
		}
	}

	private GenderData getGenderData() {
		String gender = getGender();
		return new GenderData(gender);
	}

	private String getGender() {
		// Produces the same strings as GENDER_MALE and GENDER_FEMALE.
		return (isMale ? "male" : "female"); 
	}
}
