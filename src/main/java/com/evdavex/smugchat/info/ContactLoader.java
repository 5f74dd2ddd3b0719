/*
 * Reads every phone and email row through ContactReader, normalises numbers against the app's
 * country, and hashes each value with ComputeMD5 into sets of distinct hashes. The joined hash
 * strings and the two counts are stored on SmugApplication. The same strings are then passed to
 * SmugApiConnector.findContacts, which reports to the given consumer.
 */
package com.evdavex.smugchat.info;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.SmugPhoneNumber;
import com.evdavex.smugchat.info.provider.ContactReader;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.util.ComputeMD5;
import com.google.i18n.phonenumbers.NumberParseException;

import java.util.LinkedHashSet;

/**
 * Looks up which people in the address book use the app. Phone numbers (in E.164 for the user's
 * country) and email addresses go to the server as comma-separated MD5 hashes, the form the
 * server's phone_hash and email_hash take; the same hashes are stored for existsInContactHash,
 * and the numbers of phones and addresses found in the address book are recorded.
 */
public class ContactLoader {
	private final SmugApiConnector api;
	private final ContactReader reader;

	public ContactLoader(SmugApiConnector api, ContactReader reader) {
		this.api = api;
		this.reader = reader;
	}

	public void loadContacts(Context ctx, SmugApiConnector.FoundContactConsumer consumer) {
		loadContacts(ctx, consumer, false);
	}

	/**
	 * A polling load is a repeated background load: it reads and sends the same.
	 */
	public void loadContacts(Context ctx, SmugApiConnector.FoundContactConsumer consumer, boolean polling) {
		SmugApplication app = SmugApplication.getInstance();
		String country = app.getCountry();
		// Linked sets drop repeated hashes and keep address-book order, so a number stored on two
		// contacts is sent once.
		LinkedHashSet<String> phoneHashes = new LinkedHashSet<String>();
		LinkedHashSet<String> emailHashes = new LinkedHashSet<String>();

		Cursor cursor = reader.getJoinedCursor();
		if (cursor != null) {
			try {
				int indexData = cursor.getColumnIndex(Data.DATA1);
				int indexType = cursor.getColumnIndex(Data.MIMETYPE);
				while (cursor.moveToNext()) {
					String data = cursor.getString(indexData);
					// Rows with no number or address add nothing.
					if (TextUtils.isEmpty(data)) {
						continue;
					}
					// Every row that is not an email is treated as a phone, which matches the two
					// mimetypes ContactReader selects.
					if (Email.CONTENT_ITEM_TYPE.equals(cursor.getString(indexType))) {
						emailHashes.add(ComputeMD5.compute(data));
					} else {
						try {
							String number = new SmugPhoneNumber(data, country, true).getNumber();
							// Numbers that come back empty are skipped rather than hashed.
							if (!number.isEmpty()) {
								phoneHashes.add(ComputeMD5.compute(number));
							}
						} catch (NumberParseException e) {
							// silent parsing does not throw
						}
					}
				}
			} finally {
				cursor.close();
			}
		}

		String phones = TextUtils.join(",", phoneHashes);
		String emails = TextUtils.join(",", emailHashes);
		// Example: phone hashes a, b and no emails give "a,b,", so the stored string starts or
		// ends with a comma when one side is empty.
		app.setTotalContacts(phones + "," + emails);
		// Counts are of distinct hashes, not of address-book rows.
		app.insertTotalContactsFoundCount(String.valueOf(phoneHashes.size()), SmugApplication.NUMBER_OF_PHONES);
		app.insertTotalContactsFoundCount(String.valueOf(emailHashes.size()), SmugApplication.NUMBER_OF_EMAILS);
		api.findContacts(phones, emails, consumer);
	}
}
