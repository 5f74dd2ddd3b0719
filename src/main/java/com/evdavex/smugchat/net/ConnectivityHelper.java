package com.evdavex.smugchat.net;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdavex.smugchat.R;

/**
 * Tells whether the device is online, and on wifi, and tells the user when it is not online.
 */
public class ConnectivityHelper {

	public static boolean checkConnection(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		return info != null && info.isConnected();
	}

	public static boolean checkWifiConnection(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void showAlert(Context ctx) {
		new AlertDialog.Builder(ctx)
				.setTitle(R.string.NO_CONNECT_1)
				.setMessage(R.string.NO_CONNECT_2)
				.setPositiveButton(R.string.OKAY, null)
				.show();
	}

	private static NetworkInfo getActiveNetwork(Context ctx) {
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}
}
