/*
 * Lets code that needs the address book cursor register a listener, which gets the cursor through
 * onLoadComplete.
 */
package com.evdavex.smugchat.info.provider;

import android.database.Cursor;
import android.support.v4.content.Loader;

/**
 * Hands the address book cursor, once loaded, to the consumers registered with it.
 */
public interface ContactCursorProvider {
	public void registerContactCursorConsumer(Loader.OnLoadCompleteListener<Cursor> consumer);
}
