/*
 * Stand-in for the Tremor Video ad SDK's TremorVideo: no ad network can be had, so once started
 * it "shows an ad" by opening the Playvideo stand-in screen for a result.
 */
package com.tremorvideo.sdk.android.videoad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TremorVideo {

	private static final String TAG = "TremorVideo";

	private static boolean started;

	public static void initialize(Context context, String appId) {
		Log.i(TAG, "Ad stand-in initialized for " + appId);
	}

	public static void updateSettings(Settings settings) {
		Log.i(TAG, "Ad stand-in settings: at most " + settings.maxAdTimeSeconds + " s, "
				+ settings.preferredOrientation);
	}

	public static void start() {
		started = true;
	}

	public static void stop() {
		started = false;
	}

	/**
	 * Returns false, showing nothing, before start() or without an activity. Otherwise Playvideo
	 * answers the activity's onActivityResult under requestCode.
	 */
	public static boolean showAd(Activity activity, int requestCode) {
		if (!started || activity == null) {
			return false;
		}
		activity.startActivityForResult(new Intent(activity, Playvideo.class), requestCode);
		return true;
	}
}
