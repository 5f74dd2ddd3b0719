/*
 * Stand-in for Google Play services' GoogleCloudMessaging: Google's push service can't be had, so
 * registration hands out a token made here, and pushes are intents whose "message_type" extra
 * says what they are, as GCM's are.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_GCM = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private static GoogleCloudMessaging instance;

	/** One per process: a new process registers under a new token. */
	private final String token;

	private GoogleCloudMessaging(Context context) {
		token = context.getPackageName() + ":" + UUID.randomUUID();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		// Ignores senderIds and never throws; the real register asks Google's servers.
		return token;
	}

	/** A push without the "message_type" extra is an ordinary message. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_GCM;
	}
}
