/*
 * Collects a phone number and a country for registration. The country spinner (filled from the
 * application's available phone locales) and the number field together decide whether the Done
 * button is live. Done gets green text and a click listener only while a non-placeholder country
 * is selected and the field is non-empty. Fragment arguments prefill the inputs first, and saved
 * instance state then overrides them. A click validates the number against the selected locale's
 * ISO country, passes a valid entry to the host through RegisterPhoneActivity, and ignores further
 * clicks until setProgressVisibility clears the guard.
 */
package com.evdavex.smugchat.ui.frag;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.SmugPhoneNumber;
import com.evdavex.smugchat.ui.activity.RegistrationActivity;
import com.evdavex.smugchat.ui.adapter.LocaleAdapter;
import com.google.i18n.phonenumbers.NumberParseException;

import java.lang.ref.WeakReference;

/**
 * {@link Fragment} that collects a phone number from the user.
 * 
 */
public class RegisterPhoneFragment extends Fragment {
	/**
	 * Optional argument keys: one value prefills the number field and the other preselects the
	 * matching spinner entry.
	 */
	public static final String ARG_PHONE_NUMBER = "Arg.phoneNumber";
	public static final String ARG_COUNTRY_CODE = "Arg.countryCode";

	/**
	 * Saved-state keys. The country is saved as the selected locale's ISO country string rather
	 * than as a spinner position.
	 */
	private static final String SAVED_PHONE_FIELD = "phone";
	private static final String SAVED_COUNTRY_FIELD = "country";

	/**
	 * Contract for the hosting activity. Done calls consumePhoneNumber only when the activity
	 * implements this interface.
	 */
	public static interface RegisterPhoneActivity {
		void consumePhoneNumber(PhoneData pd);

		void switchEmail();
	}

	/** The entered phone number information from {@link RegisterPhoneFragment} */
	public static class PhoneData {
		public final String phone;
		public final LocaleAdapter.PhoneLocale locale;

		/**
		 * Private, so instances come only from getPhoneData, which passes both parts non-null.
		 */
		private PhoneData(String p, LocaleAdapter.PhoneLocale l) {
			phone = p;
			locale = l;
		}
	}

	/**
	 * Weak handle on the number field that getPhoneNumber reads. It is null until onCreateView
	 * runs, and reads then return null.
	 */
	private WeakReference<EditText> phoneReference;

	/**
	 * True only while a real locale other than position 0 is selected. The text watcher reads it
	 * to decide whether Done may be enabled.
	 */
	private boolean countrySelected = false;

	private LocaleAdapter.PhoneLocale selectedLocale;

	private EditText entryBox;

	private Button doneButton;

	private String phoneNumber;
	private String countryCode;

	private ProgressBar pb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater
				.inflate(R.layout.registration_phone, container, false);

		if (v != null) {
			final Spinner spinner = (Spinner) v
					.findViewById(R.id.sign_up_phone_country_code);
			final EditText country = (EditText) v
					.findViewById(R.id.sign_up_country_code_edit_text);
			entryBox = (EditText) v.findViewById(R.id.sign_up_phone_edit_text);
			doneButton = (Button) v
					.findViewById(R.id.sign_up_phone_continue);
			pb = (ProgressBar) v.findViewById(R.id.sending_data);

			Bundle args = getArguments();
			if (args != null && args.containsKey(ARG_PHONE_NUMBER)) {
				phoneNumber = args.getString(ARG_PHONE_NUMBER);
			}

			if (args != null && args.containsKey(ARG_COUNTRY_CODE)) {
				countryCode = args.getString(ARG_COUNTRY_CODE);
			}

			final LocaleAdapter locales = new LocaleAdapter(getActivity(),
					SmugApplication.getInstance().getAvailablePhoneLocales());
			spinner.setAdapter(locales);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> adapterView,
						View view, int position, long id) {
					Object selectedItem = adapterView.getItemAtPosition(position);
					// The item is type-checked before the cast. Position 0 can also pass here if
					// it holds a PhoneLocale, in which case the check below undoes the selection.
					if (selectedItem != null
							&& selectedItem instanceof LocaleAdapter.PhoneLocale) {
						selectedLocale = (LocaleAdapter.PhoneLocale) selectedItem;
						countrySelected = true;
						// Shows the dialing prefix: a phoneCountry of 44 appears as "+44".
						country.setText(String.format("+%s",
								String.valueOf(selectedLocale.phoneCountry)));
						if (entryBox.length() > 0)
							setDoneButtonActive();
						else
							setDoneButtonInactive();
					}
					// Position 0 counts as no choice. It clears countrySelected and disables Done,
					// even if the branch above just enabled it.
					if (position == 0) {
						countrySelected = false;
						setDoneButtonInactive();
					}
				}

				public void onNothingSelected(AdapterView<?> adapterView) {
					countrySelected = false;
					setDoneButtonInactive();
				}
			});
			entryBox.addTextChangedListener(new TextWatcher() {

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				public void afterTextChanged(Editable s) {
					// Done is enabled only when both inputs are present. This covers the case
					// where the country was chosen first and text is typed later.
					if (s.length() > 0 && countrySelected)
						setDoneButtonActive();
					else
						setDoneButtonInactive();

				}
			});

			// Arguments are applied before saved state, so after a recreation the saved values
			// replace the original arguments.
			if (countryCode != null && !countryCode.isEmpty()) {
				// The adapter maps the ISO code to a spinner index. setSelection then fires
				// onItemSelected, which sets selectedLocale and the prefix field.
				int index = locales.getNewCountryIndex(countryCode);
				spinner.setSelection(index);
			}

			if (phoneNumber != null && !phoneNumber.isEmpty()) {
				entryBox.setText(phoneNumber);
			}

			if (savedInstanceState != null
					&& savedInstanceState.containsKey(SAVED_COUNTRY_FIELD)) {
				int index = locales.getNewCountryIndex(savedInstanceState
						.getString(SAVED_COUNTRY_FIELD));
				spinner.setSelection(index);
			}
			if (savedInstanceState != null
					&& savedInstanceState.containsKey(SAVED_PHONE_FIELD)) {
				entryBox.setText(savedInstanceState
						.getString(SAVED_PHONE_FIELD));
			}

			// The no-phone link switches to email registration, but only when the host is a
			// RegistrationActivity.
			v.findViewById(R.id.sign_up_no_phone).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View view) {
							Activity act = getActivity();
							if (act instanceof RegistrationActivity) {
								((RegistrationActivity) act).switchEmail();
							}
						}
					});

			// The field gets focus so typing starts there.
			phoneReference = new WeakReference<EditText>(entryBox);
			entryBox.requestFocus();
		}
		return v;
	}

	/**
	 * Returns false both when the number parses but is not valid and when parsing throws. The
	 * exception is only printed.
	 */
	private boolean isPhoneValid(String tldCode) {
		boolean isValid = false;
		try {
			SmugPhoneNumber number = new SmugPhoneNumber(getPhoneNumber(),
					tldCode);
			isValid = number.hasValidNumber();
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		return isValid;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		String phone = getPhoneNumber();
		if (phone != null)
			outState.putString(SAVED_PHONE_FIELD, phone);
		if (selectedLocale != null)
			outState.putString(SAVED_COUNTRY_FIELD, selectedLocale.isoCountry);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads the field through the weak reference and trims it, so "  555 " yields "555". Returns
	 * null when the view is gone or has no text.
	 */
	private String getPhoneNumber() {
		if (phoneReference != null) {
			EditText e = phoneReference.get();
			if (e != null) {
				Editable contents = e.getText();
				if (contents != null) {
					return contents.toString().trim();
				}
			}
		}
		return null;
	}

	/** Gets the whole phone data collected by {@link RegisterPhoneFragment} */
	public PhoneData getPhoneData() {
		// Returns null unless both a number and a locale exist. An empty trimmed string still
		// counts as a number here.
		PhoneData pd = null;
		String phone = getPhoneNumber();
		if (phone != null && selectedLocale != null) {
			pd = new PhoneData(phone, selectedLocale);
		}
		return pd;
	}

	/**
	 * getResources needs an attached activity, so isAdded guards the call. While the fragment is
	 * detached, nothing changes.
	 */
	private void setDoneButtonActive() {
		if (isAdded()) {
			doneButton.setTextColor(getResources().getColor(
					R.color.smug_green));
			doneButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// finishedClicked blocks repeat submissions. It is set before the hand-off and
					// cleared only by setProgressVisibility.
					if (!finishedClicked) {
						if (isPhoneValid(selectedLocale.isoCountry)) {
							Activity activity = getActivity();
							finishedClicked = true;
							pb.setVisibility(View.VISIBLE);
							// The data is delivered only to a RegisterPhoneActivity host, and Done
							// is disabled right after.
							if (activity instanceof RegisterPhoneActivity) {
								((RegisterPhoneActivity) activity)
										.consumePhoneNumber(getPhoneData());
								setDoneButtonInactive();
							}
						} else {
							// An invalid number leaves finishedClicked false, so the user can
							// correct it and press Done again. The toast sits near the top, offset
							// 200 down.
							Toast toast = Toast.makeText(getActivity(), getString(R.string.ENTER_VALID_PHONE), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
							toast.show();
						}
					}
				}
			});
		}
	}

	boolean finishedClicked = false;

	/**
	 * Removing the listener, not the recoloring, is what makes clicks do nothing.
	 */
	private void setDoneButtonInactive() {
		if (isAdded()) {
			doneButton.setTextColor(getResources().getColor(
					R.color.faded_gray));
			doneButton.setOnClickListener(null);
		}
	}

	/**
	 * Clears the repeat-click guard. Then, on the UI thread, it re-enables Done regardless of the
	 * current inputs and applies v, a View visibility constant, to the progress bar.
	 */
	public void setProgressVisibility(final int v) {
		finishedClicked = false;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				setDoneButtonActive();
				pb.setVisibility(v);
			}
		});

	}
}
