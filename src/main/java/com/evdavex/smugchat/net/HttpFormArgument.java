/*
 * Holds one form key with either a single value or a list of values and renders it as URL-encoded
 * query text. NetworkSpool reads the key and values directly to build JSON bodies, and for GET
 * requests joinGetArguments joins the rendered pieces into a query string.
 */
package com.evdavex.smugchat.net;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class HttpFormArgument {
	private final String keyString;
	private final ArrayList<String> listVal;
	private final boolean singleVal;

	protected HttpFormArgument(String key, String val) {
		super();
		keyString = key;
		listVal = new ArrayList<String>(Arrays.asList(val));
		listVal.add(val);
		// The single flag decides rendering: single arguments use only the first list element,
		// list arguments repeat the key once per element.
		singleVal = true;
	}

	protected HttpFormArgument(String key, Collection<String> val) {
		super();
		keyString = key;
		singleVal = false;
		listVal = new ArrayList<String>(val);
	}

	/**
	 * Each piece is prefixed with delim and the first delim is cut off afterwards; with "&", a=1
	 * and b=2 build "&a=1&b=2" and return "a=1&b=2", and no pieces return "".
	 */
	public static String joinGetArguments(String delim,
			Iterable<HttpFormArgument> vals) {
		StringBuilder result = new StringBuilder();
		for (HttpFormArgument val : vals) {
			result.append(delim).append(val.toString());
		}
		return (result.length() > 0) ? result.substring(delim.length()) : "";
	}

	@Override
	public String toString() {
		try {
			String result = "";
			if (isSingle()) {
				result = ((getKeyString() != null) ? URLEncoder.encode(
						getKeyString(), "UTF-8") : "NULL-KEY")
						+ "="
						+ ((getListVal().size() > 0) ? URLEncoder.encode(
								getListVal().get(0), "UTF-8") : "NULL");
			} else {
				// Key tags with values x and y renders as "tags[]=x&tags[]=y", where the key and
				// values are URL-encoded but the brackets are not; null entries become "NULL?".
				StringBuilder result1 = new StringBuilder();
				for (String val : listVal) {
					result1.append("&")
							.append((keyString != null) ? URLEncoder.encode(
									keyString, "UTF-8") : "NULL?").append("[]=")
							.append((val != null) ? URLEncoder.encode(val, "UTF-8")
							: "NULL?");
				}
				// An empty collection yields an empty piece rather than a bare key.
				if( result1.length() > 0) {
					result = result1.substring(1);
					Log.v("Network", result1.toString());
				} else {
					result = "";
				}
			}
			return result;
		} catch (UnsupportedEncodingException uee) {// Should NEVER happen
			uee.printStackTrace();
		}
		// Reached only after an encoding failure, giving the caller an empty piece.
		return "";
	}

	protected boolean isSingle() {
		return singleVal;
	}

	protected String getKeyString() {
		return keyString;
	}

	/**
	 * Throws if the list is empty, which can only happen for an argument built from an empty
	 * collection.
	 */
	protected String getSingleVal() {
		return listVal.get(0);
	}

	protected ArrayList<String> getListVal() {
		return listVal;
	}

}
