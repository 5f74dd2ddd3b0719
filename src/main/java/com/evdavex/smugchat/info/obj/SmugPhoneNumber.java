/*
 * Wraps a libphonenumber PhoneNumber parsed from user input and a region, keeping the input text
 * alongside it. Parsing goes through setNumber, which first turns a calling code such as "+44"
 * into a region code and then hands off to SmugApplication.getFormattedNumber. The getters format
 * the parsed number as E.164 or national text and return an empty string when nothing was parsed.
 */
package com.evdavex.smugchat.info.obj;

import android.text.TextUtils;

import com.evdavex.smugchat.SmugApplication;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Holds a parsed phone number and formats it in E.164 compliant format.
 */
public class SmugPhoneNumber {

	private Phonenumber.PhoneNumber phone;
	private String rawNumber;

	/**
	 * With silent set, a parse failure is swallowed and no number is parsed, so getNumber returns
	 * an empty string and hasValidNumber returns false.
	 */
	public SmugPhoneNumber(String number, String country, boolean silent) throws NumberParseException {
		if (silent)
			setNumberQuiet(number, country);
		else
			setNumber(number, country);
	}

	public SmugPhoneNumber(String number, String country) throws NumberParseException, IllegalArgumentException {
		setNumber(number, country);
	}

	@Deprecated
	public SmugPhoneNumber(String number) throws NumberParseException, IllegalArgumentException {
		String country = SmugApplication.getInstance().getCountry();
		setNumber(number, country);
	}

	public String getNumber() {
		if (phone == null)
			return "";

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		if (phoneUtil != null)
			return phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
		else
			return "";
	}

	public int getCountryCode() {
		return phone.getCountryCode();
	}

	public String getRawNumber() {
		return rawNumber;
	}

	public String getLocalizedNumber() {
		if (phone == null)
			return "";

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		return phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
	}

	public boolean hasValidNumber() {
		if (phone == null)
			return false;

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		return phoneUtil.isValidNumber(phone);
	}

	public void setNumber(String number, String country) throws NumberParseException {

		// a numeric country calling code is turned into its region code
		if (country.indexOf('+') == 0) {
			country = country.substring(1);
		}
		// Example: "+1" loses its plus in the step above, is all digits, and becomes region "US";
		// a region such as "GB" is not digits and passes through unchanged.
		if (!country.isEmpty() && TextUtils.isDigitsOnly(country)) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			country = phoneUtil.getRegionCodeForCountryCode(Integer.valueOf(country));
		}

		// rawNumber is stored before parsing, so it keeps the new input even when
		// getFormattedNumber throws.
		this.rawNumber = number;
		phone = SmugApplication.getInstance().getFormattedNumber(number, country);
	}

	public void setNumberQuiet(String number, String country) {
		try {
			setNumber(number, country);
		} catch (NumberParseException e) {}
	}

}
