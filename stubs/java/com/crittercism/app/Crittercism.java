/*
 * Stand-in for the Crittercism crash-reporting agent: reports nothing, only logs that it was
 * started.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

	public static void initialize(Context context, String appId) {
		Log.i("Crittercism", "Crash reporting stand-in started for " + appId);
	}
}
