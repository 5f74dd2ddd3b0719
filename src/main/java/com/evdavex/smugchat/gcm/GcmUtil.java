/*
 * Checks that Google Play services are available, showing a recovery dialog when an activity is at
 * hand. Also gets a cloud messaging registration token, cached in the "SmugChat.prefs" preferences
 * under GCM_TOKEN.
 */
package com.evdavex.smugchat.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmUtil {

    public static final String GCM_TOKEN = "Gcm.token";

    public static boolean verifyServices(final Context context) {
        final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if(result == ConnectionResult.SUCCESS) {
            return true;
        }
        // A non-activity context only gets the false result; an activity shows the error on its UI
        // thread.
        if(context instanceof Activity)
            ((Activity)context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(GooglePlayServicesUtil.isUserRecoverableError(result)) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            GooglePlayServicesUtil
                                    .getErrorDialog(result, (Activity) context, 670)
                                    .show();
                        else Log.e("GcmUtil", "PLAY SERVICES THIS DEVICE IS NOT SUPPORTED");
                    }
                }
            });
        return false;
    }

    public static String getToken(Context context) throws IOException {
        String token;
        SharedPreferences sp = context.getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE);
        // A cached token is returned without touching the network.
        if (sp.contains(GCM_TOKEN)) {
            String t = sp.getString(GCM_TOKEN, null);
            if (t != null) return t;
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // Retry registration up to 10 times on I/O errors
        for (int i = 10; ; ) {
            try {
                // register blocks on the network, so getToken must not run on the main thread.
                token = gcm.register("YOUR_GCM_SENDER_ID");
            } catch (IOException e) {
                // The counter starts at 10 and is shared by I/O errors and null tokens, so at most
                // 11 register calls are made before the last failure is thrown.
                if (i <= 0) throw e;
                i--;
                continue;
            }
            if (token != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(GCM_TOKEN, token);
                // commit writes synchronously, so the token is stored before it is returned.
                editor.commit();
                return token;
            }
            if (i <= 0) throw new IOException("GCM registration returned no token");
            i--;
        }
    }
}
