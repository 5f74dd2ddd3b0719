/*
 * Shows the registration verification step in one of two modes: phone, where a texted code is
 * typed in or read automatically from the SMS inbox, or email, where the user can resend the
 * message or change the address. onCreateView picks the mode from the hosting
 * RegistrationActivity's phone number, falling back to its email, and saved state overrides
 * either. The send button and SmsContentObserver both stop the activity's SMS runner, then post
 * the digits and the unlocalized phone number through SmugApiConnector, calling textVerifiedAlert
 * when the reply carries "status". The observer is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.evdavex.smugchat.ui.frag;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.SmugPhoneNumber;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.activity.RegistrationActivity;

import org.json.JSONObject;

public class RegisterVerifyFragment extends Fragment {

	private TextView mEmail;
	
	private String number;
	private String email;

	private EditText et;
	
	/**
	 * With a null Handler, onChange is not delivered on the main thread, which is why onChange
	 * posts its work through runOnUiThread.
	 */
	private SmsContentObserver observer = new SmsContentObserver(null);
	
	/**
	 * Bundle keys for restoring the mode; both may be written, but onCreateView checks the phone
	 * key first.
	 */
	private static final String SAVED_PHONE = "number";
	private static final String SAVED_EMAIL = "email";
	private RelativeLayout codeentrylayout;
	private ProgressBar pb;
	
	public static interface RegisterVerifyActivity {
		void skipButton();
		void textVerifiedAlert();
		void textAlert();
		void emailAlert();
		void redoEmail();
		SmugPhoneNumber getPhoneNumber();
		String getEmail();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity activity = getActivity();
		activity.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, observer);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.registration_verify, container, false);
		
		if (v!=null){
		
			pb = (ProgressBar) v.findViewById(R.id.sending_data);
			
			final Activity act = getActivity();
			if (act instanceof RegistrationActivity){
		
				SmugPhoneNumber phone = ((RegistrationActivity) act).getPhoneNumber();
				// Phone takes priority: the email is read only when the activity has no phone
				// number.
				if (phone!=null)
					number = phone.getLocalizedNumber();
				else {
					email = ((RegistrationActivity) act).getEmail();
				}
				
				// Saved values replace what the activity supplied; because the phone key is
				// checked first, a bundle holding both keys restores phone mode.
				if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_PHONE))
					number = savedInstanceState.getString(SAVED_PHONE);
				else if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_EMAIL))
					email = savedInstanceState.getString(SAVED_EMAIL);
			}
			
			mEmail =(TextView) v.findViewById(R.id.verify_sent_to);
			
			// A non-null number selects phone mode; anything else selects email mode, even when
			// email is also null.
			if (number != null){
				
				v.findViewById(R.id.verify_email_sent_to).setVisibility(View.GONE);
				v.findViewById(R.id.verify_email_resend).setVisibility(View.GONE);
				v.findViewById(R.id.verify_email_to_finish).setVisibility(View.GONE);
				v.findViewById(R.id.verify_email_change_address).setVisibility(View.GONE);
				
				v.findViewById(R.id.verify_phone_sent_to).setVisibility(View.VISIBLE);
				v.findViewById(R.id.verify_phone_resend).setVisibility(View.VISIBLE);
				v.findViewById(R.id.verify_phone_to_finish).setVisibility(View.VISIBLE);
				
				et = (EditText) v.findViewById(R.id.verification_code);
				codeentrylayout = (RelativeLayout) v.findViewById(R.id.verify_input_layout);
				v.findViewById(R.id.verify_warning).setVisibility(View.VISIBLE);
				v.findViewById(R.id.verify_send).setBackgroundResource(android.R.drawable.ic_menu_send);
				v.findViewById(R.id.verify_send).setOnClickListener(new View.OnClickListener() { 

					public void onClick(View view) {
						String code = "";
						if (et.getText() != null)
							code = et.getText().toString();
						// The server receives getNumber(), while the label below shows the
						// localized form.
						String phoneNumber = ((RegistrationActivity) getActivity())
								.getPhoneNumber().getNumber();
						
						// Marks a typed-code request as in flight; it is cleared on empty input,
						// on a response or on an error.
						nextClicked = true;
						pb.setVisibility(View.VISIBLE);
						
						// code cannot be null here, so only empty input skips the request.
						if (code != null && !code.isEmpty()){
							
							((RegistrationActivity) getActivity()).stopSmsRunner();
							
							new SmugApiConnector(getActivity(), SmugApplication
									.getInstance().getNetworkSpool())
									.postConfirmedVerificationCode(
											code,
											phoneNumber,
											new SmugApiConnector.ApiConsumer() {

												public void consume(
														JSONObject response) {
													// Only a response carrying a "status" key is treated
													// as success; any other response leaves the screen
													// as it is.
													if (response != null
															&& response
																	.has("status")) {
														Activity activity = getActivity();
														if (activity instanceof RegistrationActivity) {
															if (getActivity().getCurrentFocus() != null){
																InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
																	      Context.INPUT_METHOD_SERVICE);
																	imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
																	
															}
															((RegistrationActivity) activity)
																	.textVerifiedAlert();
															nextClicked = false;
															// Posted to the UI thread so the progress bar can be
															// hidden whichever thread delivers the callback.
															getActivity().runOnUiThread(new Runnable(){
																public void run(){
																	pb.setVisibility(View.GONE);
																}
															});
														}
													}
												}

												public void error(String err,
														String op) {
													Log.e(op, err);
													nextClicked = false;
													getActivity().runOnUiThread(new Runnable(){
														public void run(){
															pb.setVisibility(View.GONE);
														}
													});
												}
											});
						} else {
							nextClicked = false;
						}
					}
				
				});

				// mEmail serves as the "sent to" label in both modes, holding the localized number
				// here.
				mEmail.setText(number);
				v.findViewById(R.id.verify_phone_resend).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (act instanceof RegistrationActivity) {
							((RegistrationActivity) act).textAlert();
						}
					}
				});
				v.findViewById(R.id.verify_skip_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
					}
				});
				
			} else {
				
				v.findViewById(R.id.verify_phone_sent_to).setVisibility(View.GONE);
				v.findViewById(R.id.verify_phone_resend).setVisibility(View.GONE);
				v.findViewById(R.id.verify_phone_to_finish).setVisibility(View.GONE);
								
				v.findViewById(R.id.verify_email_sent_to).setVisibility(View.VISIBLE);
				v.findViewById(R.id.verify_email_resend).setVisibility(View.VISIBLE);
				v.findViewById(R.id.verify_email_to_finish).setVisibility(View.VISIBLE);
				v.findViewById(R.id.verify_email_change_address).setVisibility(View.VISIBLE);
				
				
				mEmail.setText(email);
				v.findViewById(R.id.verify_email_resend).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (act instanceof RegistrationActivity) {
							((RegistrationActivity) act).emailAlert();
						}
					}
				});
				v.findViewById(R.id.verify_email_change_address).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (act instanceof RegistrationActivity) {
							((RegistrationActivity) act).redoEmail();
						}
					}
				});
				v.findViewById(R.id.verify_skip_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
					}
				});
				
			}
			
			// The skip button is hidden in both modes after its listener is set.
			v.findViewById(R.id.verify_skip_button).setVisibility(View.GONE);

		}		
		return v;
	}
	
	public void onResume(){
		super.onResume();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard each time the fragment resumes.
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the label makes refresh a no-op until the view is created again.
		mEmail = null;
	}

	public void onDestroy() {
		super.onDestroy();
		Activity activity = getActivity();
		// Undoes the registration made in onCreate.
		activity.getContentResolver().unregisterContentObserver(observer);
	}

	public void onSaveInstanceState(Bundle outState) {
		if (number != null) {
			outState.putString(SAVED_PHONE, number);
		}
		if (email != null) {
			outState.putString(SAVED_EMAIL, email);
		}
		super.onSaveInstanceState(outState);
	}

	public class SmsContentObserver extends ContentObserver {

		public SmsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {

			
    		getActivity().runOnUiThread(new Runnable() {
                public void run() {
		
					Activity activity = getActivity();
					
					// Ascending date order combined with moveToLast selects the newest inbox
					// message; with an empty inbox moveToLast returns false and nothing is sent.
					Cursor cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "_id", "thread_id", "address", "person", "date", "body", "type", "read", "status" }, null, null, "date COLLATE LOCALIZED ASC");
					if (cursor != null && cursor.moveToLast()){
						activity = getActivity();
						// Auto-submission happens only in phone mode, when the activity holds a
						// phone number.
						if (activity instanceof RegistrationActivity && ((RegistrationActivity) activity).getPhoneNumber() != null) {
							String code = "";
							String number = ((RegistrationActivity) getActivity()).getPhoneNumber().getNumber();
							// Index 5 is "body" in the projection above, so reordering that array
							// changes what is read.
							String str = cursor.getString(5);
							if (str != null && !str.isEmpty())
								code = str.replaceAll("\\D+","");
							if (code!=null && !code.isEmpty()){
								((RegistrationActivity) getActivity()).stopSmsRunner();
								new SmugApiConnector(getActivity(),
										SmugApplication.getInstance()
												.getNetworkSpool())
										.postConfirmedVerificationCode(
												code,
												number,
												new SmugApiConnector.ApiConsumer() {

													public void consume(
															JSONObject response) {
														if (response != null
																&& response
																		.has("status")) {
															Activity activity = getActivity();
															if (activity instanceof RegistrationActivity) {
																	((RegistrationActivity) activity)
																			.textVerifiedAlert();
															}
														}
													}

													public void error(
															String err,
															String op) {
														Log.e(op, err);
													}
												});
								}
							}
						}
					// The cursor is closed whether or not a message was found.
					if (cursor != null)
						cursor.close();
		            }
		        });
		
			// The runnable posted above runs later, so this call returns before the inbox is
			// queried.
			super.onChange(selfChange);
		}

	}
	
	private boolean nextClicked = false;
	
	
	/**
	 * codeentrylayout is only assigned in phone mode, so this must be called after the phone-mode
	 * view has been built.
	 */
	public void showVerifyLayout(){
		getActivity().runOnUiThread(new Runnable(){
			public void run(){
				codeentrylayout.setVisibility(View.VISIBLE);
			}
		});
	}

	public void refresh(String eml) {
		// Ignores a null address and does nothing once the view has been destroyed.
		if (eml != null && mEmail !=null)
			mEmail.setText(eml);
		
	}
}
