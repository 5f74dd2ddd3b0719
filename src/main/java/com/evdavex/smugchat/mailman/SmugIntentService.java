/*
 * Base for this package's intent services. It gives typed access to the application object, a
 * lazily built API connector, and a helper that schedules an intent for a service through
 * AlarmManager.
 */
package com.evdavex.smugchat.mailman;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.net.SmugApiConnector;

public abstract class SmugIntentService extends IntentService {
    /**
     * The field is static, so all subclasses share it, and it holds the simple name of whichever
     * subclass was constructed last.
     */
    protected static String TAG = null;

    public SmugIntentService(String name) {
        super(name);
        TAG = getClass().getSimpleName();
    }

    private SmugApiConnector api;

    protected SmugApplication getSmugApplication() {
        return (SmugApplication)getApplication();
    }

    protected SmugApiConnector getApi() {
        // The connector is built on first use and then reused for this service instance.
        if (api == null)
            api = new SmugApiConnector(getSmugApplication(), getSmugApplication().getNetworkSpool());
        return api;
    }

    protected static void sendWakeupIntent(Context context, Intent intent, int collapseKey) {
        // The collapse key is the request code and FLAG_CANCEL_CURRENT is set, so a new wakeup
        // with the same key and an equal intent cancels one that has not yet fired.
        // ELAPSED_REALTIME_WAKEUP set one millisecond ahead fires almost at once and wakes the
        // device if it is asleep.
        PendingIntent pending = PendingIntent.getService(context, collapseKey, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1, pending);
    }
}
