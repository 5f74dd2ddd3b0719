/*
 * Lets callers read the size of cursor-backed results through the cursor itself.
 */
package com.evdavex.smugchat.info;

import android.database.Cursor;

/**
 * An iterator backed by a Cursor, which it exposes so its size can be read.
 */
public interface CursorInfoProvider {
	public Cursor getCursor();
}
