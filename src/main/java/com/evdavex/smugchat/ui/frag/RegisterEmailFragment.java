/*
 * Collects the registration email and a country locale, and hands them to the host activity. The
 * spinner and the text watcher together enable the done button only when a country other than the
 * first entry is chosen and the text is non-empty. A tap on the done button shows progress and
 * passes getEmailData to the host. setProgressVisibility then hides the progress bar and
 * re-enables the button. The email is prefilled from saved state and then from UserEmailRetrieval.
 * It is read back through a weak reference that is refreshed on every view creation.
 */
package com.evdavex.smugchat.ui.frag;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.UserEmailRetrieval;
import com.evdavex.smugchat.ui.activity.RegistrationActivity;
import com.evdavex.smugchat.ui.adapter.LocaleAdapter;

import java.lang.ref.WeakReference;

public class RegisterEmailFragment extends Fragment {
	
	/**
	 * Host contract for the done button; the "no email" and Facebook links instead cast the
	 * activity to RegistrationActivity.
	 */
	public interface RegisterEmailActivity {
		public void consumeEmail(EmailData data);
		public void switchPhone();
	}
	
	/**
	 * Immutable pair of a validated email and the chosen locale, passed to consumeEmail.
	 */
	public static class EmailData {
		public final String email;
		public final LocaleAdapter.PhoneLocale locale;
		
		public EmailData(String email, LocaleAdapter.PhoneLocale locale) {
			super();
			this.email = email;
			this.locale = locale;
		}
	}
	
	/**
	 * Bundle keys written in onSaveInstanceState; onCreateView reads back only the email key.
	 */
	private static final String SAVED_COUNTRY_FIELD = "country";
	private static final String SAVED_EMAIL_FIELD = "email";
	
	private EditText entryBox;
	private Button doneButton;
	/**
	 * True only while a spinner item other than position 0 is selected; combined with non-empty
	 * text it decides whether the done button is active.
	 */
	private boolean countrySelected = false;
	private LocaleAdapter.PhoneLocale selectedLocale;
	private ProgressBar pb;
	/**
	 * At construction entryBox is still null, so this reference yields null and getEmail returns
	 * null until onCreateView replaces it.
	 */
	private WeakReference<EditText> emailReference = new WeakReference<EditText>(this.entryBox);

	/**
	 * Set when the Facebook or done button is pressed and cleared again by setProgressVisibility.
	 */
	boolean finishedClicked = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.registration_email, container, false);

		if (v != null) {

			Spinner spinner = (Spinner) v.findViewById(R.id.sign_up_email_country_code);
			entryBox = (EditText) v.findViewById(R.id.sign_up_email_edit_text);
			doneButton = (Button) v.findViewById(R.id.sign_up_email_continue);
			pb = (ProgressBar) v.findViewById(R.id.sending_data);

			v.findViewById(R.id.details_facebook_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Shows the progress bar before handing off to the activity's Facebook
					// registration.
					finishedClicked = true;
					pb.setVisibility(View.VISIBLE);

					((RegistrationActivity) getActivity())
							.registerThroughFacebook(view);
				}
			});
			
			spinner.setAdapter(new LocaleAdapter(getActivity(), SmugApplication.getInstance().getAvailablePhoneLocales()));

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					Object o = parent.getItemAtPosition(position);
					
					// A matching item is stored as the locale, but position 0 then forces
					// countrySelected false and disables the button, so the first entry never
					// counts as a chosen country.
					if (o != null && o instanceof LocaleAdapter.PhoneLocale) {
						selectedLocale = (LocaleAdapter.PhoneLocale) o;
						countrySelected = true;
						if (entryBox.length() > 0) { setDoneButtonActive(); }
						else { setDoneButtonInactive(); }
					}
					
					if (position == 0) {
						countrySelected = false;
						setDoneButtonInactive();
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					countrySelected = false;
					setDoneButtonInactive();
				}
				
			});
			
			// The restored text is set before the text watcher is attached, so it does not by
			// itself update the done button.
			if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_EMAIL_FIELD)) {				
				entryBox.setText(savedInstanceState.getString(SAVED_EMAIL_FIELD));
			}

			entryBox.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 0 && countrySelected) {
						if (isAdded()) { setDoneButtonActive(); }
					}
					else {
						if (isAdded()) { setDoneButtonInactive(); }
					}
				}
			});

			v.findViewById(R.id.sign_up_no_email).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Activity act = getActivity();
					if (act instanceof RegistrationActivity) {
						((RegistrationActivity) act).switchPhone();
					}
				}
			});
			
			// Runs after the restore, so a device email replaces any restored text; the watcher is
			// attached by now, so this setText also updates the button state.
			String email = UserEmailRetrieval.getEmail(getActivity());
			if( email != null && !email.isEmpty()) {
				entryBox.setText(email);
			}

			// Points the reference at the newly inflated EditText, because the one from an earlier
			// view may be gone.
			emailReference = new WeakReference<EditText>(entryBox);
		}
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Only text that passes formatEmail is saved; invalid or empty input is not kept across
		// recreation.
		String email = getEmail();
		if (email != null) {
			outState.putString(SAVED_EMAIL_FIELD, email);
		}
		
		if (selectedLocale != null) {
			outState.putString(SAVED_COUNTRY_FIELD, selectedLocale.isoCountry);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Email format must be at least a 5 character string containing a . and @.
	 * 
	 * @param email email to check
	 * @return true for valid email ids, false otherwise
	 */
	private boolean formatEmail(String email) {
		return email.length() >= 5 && email.contains("@") && email.contains(".");
	}
	
	public void setEmail(String email) {
		entryBox.setText(email);
	}
	
	/**
	 * Returns the trimmed text only if formatEmail accepts it; a cleared reference, a missing view
	 * or invalid text all give null.
	 */
	private String getEmail() {
		if (emailReference != null) {
			EditText e = emailReference.get();
			if (e != null) {
				Editable contents = e.getText();
				if (contents != null) {
					String s = contents.toString().trim();
					if (formatEmail(s)) {
						return s;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null unless both a valid email and a locale exist; the done button only checks for
	 * non-empty text, so consumeEmail can receive null.
	 */
	public EmailData getEmailData() {
		String email = getEmail();
		if (email != null && selectedLocale != null) {
			return new EmailData(getEmail(), selectedLocale);
		}
		return null;
	}

	private void setDoneButtonActive() {
		
		// getResources needs an attached fragment, so a detached fragment leaves the button as it
		// is.
		if (isAdded()) {
			
			doneButton.setTextColor(getResources().getColor(R.color.smug_green));
			doneButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					finishedClicked = true;
					pb.setVisibility(View.VISIBLE);

					if (activity instanceof RegisterEmailActivity) {
						((RegisterEmailActivity) activity).consumeEmail(getEmailData());
						// Disables the button after handing off, so repeat taps do nothing until
						// setProgressVisibility re-enables it.
						setDoneButtonInactive();
					}
				}
			});
		}

	}
	
	/**
	 * Whatever v is, the runnable resets finishedClicked, re-activates the done button without
	 * rechecking text or country, and hides the progress bar.
	 */
	public void setProgressVisibility(int v) {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				finishedClicked = false;
				setDoneButtonActive();
				pb.setVisibility(View.GONE);
			}
		});
	}

	private void setDoneButtonInactive() {
		// Inactive means faded text and no click listener, so taps are ignored.
		doneButton.setTextColor(getResources().getColor(R.color.faded_gray));
		doneButton.setOnClickListener(null);
	}

}
