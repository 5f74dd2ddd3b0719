/*
 * Wraps a ContentResolver to query the ContactsContract Data table for phone and email rows. Both
 * cursor methods share one projection, selection and sort order, so column indexes read from one
 * cursor also work on the other. The caller owns each returned cursor and must close it. The
 * static helpers need no instance: one builds a photo Uri from a contact id, the other looks a
 * number up through PhoneLookup.
 */
package com.evdavex.smugchat.info.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Reads the address book: the phone and email rows of all contacts in one cursor, sorted by name.
 * Each row has _id, display_name, data1 (the number or address), contact_id and mimetype.
 */
public class ContactReader {

	/**
	 * What the address book knows of one phone number.
	 */
	public static class ContactData {
		public String name;
	}

	/**
	 * Readers look these columns up by name, as ContactLoader does, rather than by position.
	 */
	private static final String[] PROJECTION = new String[] {
			Data._ID, Data.DISPLAY_NAME, Data.DATA1, Data.CONTACT_ID, Data.MIMETYPE };
	/**
	 * The two placeholders are always filled with the phone and email item types, in that order.
	 */
	private static final String SELECTION = Data.MIMETYPE + " IN (?,?)";
	private static final String SORT_ORDER = Data.DISPLAY_NAME + " ASC";

	private final ContentResolver resolver;

	public ContactReader(ContentResolver resolver) {
		this.resolver = resolver;
	}

	public Cursor getJoinedCursor() {
		return resolver.query(Data.CONTENT_URI, PROJECTION, SELECTION,
				new String[] { Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE }, SORT_ORDER);
	}

	/**
	 * Rows whose name or data contains the filter. A filter without a % wildcard is matched
	 * anywhere, so "jo" and "%jo%" give the same rows.
	 */
	public Cursor getJoinedCursorFilter(String filter) {
		// A filter holding % is used unchanged, e.g. "jo%" matches only values that start with jo.
		String pattern = filter.contains("%") ? filter : "%" + filter + "%";
		return resolver.query(Data.CONTENT_URI, PROJECTION,
				SELECTION + " AND (" + Data.DISPLAY_NAME + " LIKE ? OR " + Data.DATA1 + " LIKE ?)",
				new String[] { Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, pattern, pattern }, SORT_ORDER);
	}

	public static Uri getContactPhotoUri(String contactId) {
		// parseLong throws NumberFormatException for an id that is not a number.
		Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId));
		return Uri.withAppendedPath(contact, Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * The contact owning the given phone number, or null when the address book has none.
	 */
	public static ContactData getContactInfoFromPhone(Context ctx, String phone) {
		// Encoding keeps characters such as + and spaces intact inside the Uri path.
		Uri lookup = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		Cursor cursor = ctx.getContentResolver().query(lookup, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// No match gives null; the finally block closes the cursor on every return.
			if (!cursor.moveToFirst()) {
				return null;
			}
			ContactData data = new ContactData();
			data.name = cursor.getString(0);
			return data;
		} finally {
			cursor.close();
		}
	}
}
