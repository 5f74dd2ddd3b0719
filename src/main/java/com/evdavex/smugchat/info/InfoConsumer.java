/*
 * Subclasses must implement consume, and override error when a failure needs more than a warning
 * in the log.
 */
package com.evdavex.smugchat.info;

import android.util.Log;

/**
 * Receives the result of an asynchronous fetch or write: consume gets each item, error gets a
 * failure code and message. By default an error is only logged.
 */
public abstract class InfoConsumer<T> {

	public abstract void consume(T info);

	public void error(String code, String message) {
		Log.w("InfoConsumer", code + ": " + message);
	}
}
