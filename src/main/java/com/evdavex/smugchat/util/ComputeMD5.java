/*
 * This is a static shortcut that only delegates to SmugApplication.getInstance() and keeps no
 * state.
 */
package com.evdavex.smugchat.util;

import com.evdavex.smugchat.SmugApplication;

/**
 * MD5 of a string as 32 lowercase hex digits, as SmugApplication.md5 computes it.
 */
public class ComputeMD5 {

	public static String compute(String in) {
		return SmugApplication.getInstance().md5(in);
	}
}
