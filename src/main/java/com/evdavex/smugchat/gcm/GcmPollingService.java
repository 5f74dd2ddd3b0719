/*
 * Polls the server for threads when Google Play services are unavailable, since cloud messages
 * can't arrive then. onCreate stops the service if the services verify; otherwise it schedules a
 * checker every 10 seconds on the application's shared thread pool. Each tick moves the nextUpdate
 * deadline closer depending on wifi, screen and charging. Once the deadline has passed and the app
 * is in the background, or only PopUpActivity is showing, it requests threads. Each returned
 * thread is written to the database inside a DbSpool task, with a notification when its latest
 * message is newer than any stored one.
 */
package com.evdavex.smugchat.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.BroadcastHub;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.evdavex.smugchat.net.ConnectivityHelper;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.activity.PopUpActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GcmPollingService extends Service {

    /**
     * A deadline in epoch milliseconds, starting one minute after construction; the checker both
     * lowers it and resets it.
     */
    private long nextUpdate = System.currentTimeMillis() + 60 * 1000;

    private ScheduledFuture<?> checkerFuture;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        final SmugApiConnector apiConnector = new SmugApiConnector(this, SmugApplication.getInstance().getNetworkSpool());
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // verifyServices returns true when Play services work; in that case push delivery is used
        // and this poller stops itself.
        if(GcmUtil.verifyServices(this)) {
            this.stopSelf();
            return;
        }

        ScheduledThreadPoolExecutor executor = SmugApplication.getInstance().getThreadPool();
        Runnable checker = new Runnable() {

            @Override
            public void run() {
                // Poll sooner on wifi, with the screen on or while charging
                if(ConnectivityHelper.checkWifiConnection(GcmPollingService.this)) nextUpdate -= 20 * 1000;

                // These reductions add up on every 10 second tick until the deadline is reset. For
                // example, with wifi, screen on and charging, each tick removes 40 s: a deadline
                // of start+60 s becomes start+20 s at the 1 s tick and start-20 s at the 11 s
                // tick, which triggers a poll.
                if(pm.isScreenOn()) nextUpdate -= 10 * 1000;

                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering with a null receiver only returns the current sticky battery intent,
                // without subscribing.
                Intent batteryStatus = GcmPollingService.this.registerReceiver(null, ifilter);

                if(batteryStatus != null && batteryStatus.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL)
                        nextUpdate -= 10 * 1000;
                }

                // A poll happens only when the deadline has passed and the user is outside the app
                // or only PopUpActivity is running.
                if(System.currentTimeMillis() > nextUpdate && (SmugApplication.isActivityRunning(GcmPollingService.this, PopUpActivity.class.getCanonicalName()) || !SmugApplication.isApplicationRunning(GcmPollingService.this))) {
                    apiConnector.getThreads(new InfoConsumer<ThreadInfo>() {
                        @Override
                        public void consume(final ThreadInfo info) {
                            if(info != null) {
                                final DbSpool dbSpool = SmugApplication.getInstance().getDbSpool();
                                final List<ThreadUser> threadUsers = new LinkedList<ThreadUser>();

                                for(UserInfo u : info.getUsers()) threadUsers.add(new ThreadUser(info, u));

                                dbSpool.getUserWriter().save(info.getUsers());

                                dbSpool.enqueue(new DbSpool.DbTask() {
                                    @Override
                                    public void executeDbTask(DbHelper db) {
                                        try {
                                            // This is the newest stored message time for this
                                            // thread; a server message with a later sentTs is new
                                            // to this device.
                                            long latest = db.getMessageDao().queryRawValue("SELECT MAX(sent_ts) FROM message WHERE thread_id=?", info.getId());

                                            if(info.getLatestMessage() != null && info.getLatestMessage().getSentTs() > latest) {
                                                // The sender's profile is fetched so the
                                                // notification can show who wrote the message.
                                                apiConnector.getUserInfo(info.getLatestMessage().getSenderId(), new InfoConsumer<UserInfo>() {
                                                    @Override
                                                    public void consume(UserInfo user) {
                                                        NotificationService.showMessageNotification(GcmPollingService.this, info.getLatestMessage(), user, info, new ArrayList<>(info.getLatestMessage().getPhotoCollection()));
                                                    }
                                                });
                                            }

                                            // The latest message is stored and broadcast whether
                                            // or not it was new.
                                            db.getMessageDao().createOrUpdate(info.getLatestMessage());
                                            LocalBroadcastManager.getInstance(GcmPollingService.this).sendBroadcast(BroadcastHub.broadcastUpdate(MessageInfo.class, info.getLatestMessage()));
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }

                                        ArrayList<ThreadUser> updatedAttendance = new ArrayList<ThreadUser>();
                                        for(ThreadUser tu : threadUsers) {
                                            try {
                                                // Links that fail to insert are skipped silently,
                                                // and only the others go into the broadcast.
                                                db.getThreadUserDao().createIfNotExists(tu);
                                                updatedAttendance.add(tu);
                                            } catch(SQLException e) {
                                            }
                                        }

                                        if(!updatedAttendance.isEmpty())
                                            LocalBroadcastManager.getInstance(GcmPollingService.this).sendBroadcast(BroadcastHub.broadcastUpdate(ThreadUser.class, updatedAttendance));

                                        try {
                                            db.getThreadDao().createOrUpdate(info);
                                            // Progress is reported as the total count of stored
                                            // threads after this save.
                                            SmugApplication.getInstance().updateInboxProgress(db.getThreadDao().countOf());
                                            LocalBroadcastManager.getInstance(GcmPollingService.this).sendBroadcast(BroadcastHub.broadcastUpdate(ThreadInfo.class, info));
                                            // Inbox rows are regenerated only for this thread's
                                            // id.
                                            dbSpool.getInboxRowWriter().save(db.generateNewInboxRows(new String[]{info.getId()}));
                                        } catch(SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    });

                    // After a poll, the next one is due a minute later, before tick reductions
                    // bring it closer.
                    nextUpdate = System.currentTimeMillis() + 60 * 1000;
                } else if(System.currentTimeMillis() > nextUpdate)
                {
                    // When the deadline is due but the app is in the foreground, it checks again
                    // in about 6 s instead of polling.
                    nextUpdate = System.currentTimeMillis() + 6 * 1000;
                }
            }
        };

        // The first tick runs after 1 s, then every 10 s.
        checkerFuture = executor.scheduleAtFixedRate(checker, 1, 10, TimeUnit.SECONDS);
    }

    @Override
    public void onDestroy() {
        // Passing false lets a tick that is already running finish instead of interrupting it.
        if(checkerFuture != null) checkerFuture.cancel(false);
        super.onDestroy();
    }
}
