/*
 * Restores the signed-in user's session through an intent service. When a network is up, it checks
 * the stored session token with the server; when offline, it loads the cached user and contacts
 * from the local database. A ResumeSession intent checks at once if connected, and otherwise shows
 * cached data and schedules itself again in 30 seconds through AlarmManager. A server error
 * restarts the service with NetFailed, which shows cached data and then retries every 5 seconds,
 * counting MaxTries down until SessionFailed is broadcast. Results reach the app as the local
 * broadcasts SessionResumed or SessionFailed.
 */
package com.evdavex.smugchat.init;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.ContactInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.mailman.SmugIntentService;
import com.evdavex.smugchat.net.ReadReceiptsService;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SessionResumeService extends SmugIntentService {
    
   private static final String OWN_USER_ID = "User.id.self";    

   private static final String RETRY_SCHEDULED = "Retry.scheduled";

   /**
    * -1 means no retry limit. checkSession passes this value on only when it is 0 or more, so a
    * failure after ResumeSession starts NetFailed at its default of 6 tries.
    */
   private int retriesLeft = -1;

   public SessionResumeService() {
      super("SessionResumeService");
   }

   private static SharedPreferences getSharedPreferences(Context c) {
      return c.getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE);
   }

   private static void saveUserInfo(Context c, DbSpool spool, UserInfo selfInfo) {
      // The own ID is kept in preferences so fakeSession can find the user row while offline;
      // commit writes it synchronously.
      getSharedPreferences(c).edit().putString(OWN_USER_ID, selfInfo.getId()).commit();
      spool.getUserWriter().save(selfInfo);
   }
   
   private static String getUserId(Context c) {
      return getSharedPreferences(c).getString(OWN_USER_ID, null);
   }
   
   public static void resumeSession(Context context) {
      Intent resumeIntent = new Intent(context,
              SessionResumeService.class);
      resumeIntent.setAction(Actions.ResumeSession);
      context.startService(resumeIntent);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // A null action becomes "", so neither branch matches and the intent is ignored.
      String action = intent.getAction() != null? intent.getAction() : "";
      if (Actions.ResumeSession.equals(action)) {
         if (isConnected()) {
            retriesLeft = -1;
            checkSession();
         } else {
            fakeSession();
            // A maxTries of -1 is never decremented, so the offline retry repeats every 30 seconds
            // without limit.
            retryIntent(action, intent, 30, -1);
         }
      } else if (Actions.NetFailed.equals(action)) {
         int tries = intent.getIntExtra(Arguments.MaxTries, 6);
         boolean scheduled = intent.getBooleanExtra(RETRY_SCHEDULED, false);
         // A fresh failure arrives without RETRY_SCHEDULED. It is never rechecked at once: it only
         // shows cached data and schedules a retry.
         if (scheduled && isConnected()) {
            retriesLeft = tries;
            checkSession();
         } else {
            if (!scheduled) {
               fakeSession();
            }
            // Marks the alarm-delivered copy as a retry, so it skips fakeSession and may check the
            // server.
            intent.putExtra(RETRY_SCHEDULED, true);
            retryIntent(action, intent, 5, tries);
         }
      }
   }

   boolean isConnected() {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
   }

   void retryIntent(String action, Intent intent, int seconds, int maxTries) {
      intent.putExtra(Arguments.MaxTries, maxTries);
      // Trace with 6 tries: the alarm intent carries 5, then 4 on each later alarm or failure, and
      // so on. When a value of 0 arrives here, SessionFailed is broadcast and no alarm is set.
      if (maxTries == 0) {
         LocalBroadcastManager.getInstance(this)
                 .sendBroadcast(new Intent(Broadcast.SessionFailed));
      } else {
         intent.putExtra(Arguments.MaxTries, maxTries > 0 ? maxTries - 1 : maxTries);
         // The request code comes from the action, and FLAG_CANCEL_CURRENT is set, so a new retry
         // for the same action replaces any pending one instead of stacking.
         PendingIntent later = PendingIntent.getService(this, 
                         action != null? action.hashCode() : 0, intent,
                 PendingIntent.FLAG_CANCEL_CURRENT);
         AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
         // An RTC alarm does not wake the device, so a retry may fire later than the given delay.
         am.set(AlarmManager.RTC, System.currentTimeMillis() + seconds * 1000, later);
      }
   }

   /**
    * Runs on the database spool. A missing stored ID, a missing user row or an SQLException all
    * end in SessionFailed. Otherwise it loads the own user and the users joined to contact rows
    * whose user_id is not the own user.
    */
   void fakeSession() {
      final SmugApplication app = getSmugApplication();
      app.getDbSpool().enqueue(new DbSpool.DbTask() {
         @Override
         public void executeDbTask(DbHelper dbHlp) {
            boolean done = false;
            try {
               String userId = getUserId(app);
               if (userId != null) {
                  UserInfo selfInfo = dbHlp.getUserDao().queryForId(userId);
                  if (selfInfo != null) {
                     app.getSmugUser().setUserInfo(selfInfo);
                     QueryBuilder<ContactInfo, Integer> ciSub =
                             dbHlp.getContactDao()
                             	.queryBuilder();
                     ciSub.where().ne("user_id", selfInfo);

                     List<UserInfo> contacts =
                             dbHlp.getUserDao().query(dbHlp.getUserDao().queryBuilder()
                                     .join(ciSub).prepare());
                     app.getSmugUser().setContacts(contacts);
                     done = true;
                  }
               }
            } catch (SQLException e) {
               e.printStackTrace();
            }
            if (!done) {
               goLogin();
            } else {
               goHome();
            }
         }

         void goHome() {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                    Broadcast.SessionResumed));
         }

         void goLogin() {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                    Broadcast.SessionFailed));
         }
      });
   }

   void checkSession() {
      final SmugApplication app = getSmugApplication();
      // Copied at call time, because a later intent may change retriesLeft before the callback
      // runs.
      final int tries = retriesLeft;
      getApi().checkSession(getSmugApplication().getSessionToken(), new InfoConsumer<UserInfo>() {
         @Override
         public void consume(UserInfo info) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
            if (info != null) {
               app.getSmugUser().setUserInfo(info);
               saveUserInfo(app, app.getDbSpool(), info);
               lbm.sendBroadcast(new Intent(Broadcast.SessionResumed));
               // Contacts are refreshed only after SessionResumed is sent, so listeners may first
               // see the old list.
               app.getSmugUser().updateContacts(app);
               ReadReceiptsService.updateReadReceipts(app, null);
            } else {
               // A null user is routed through the same error path, so it also triggers a
               // NetFailed retry.
               error("SessionResumeService.api", "Failed contacting server");
            }
         }

         @Override
         public void error(String code, String message) {
            super.error(code, message);
            Intent failIntent = new Intent(app, SessionResumeService.class);
            failIntent.setAction(Actions.NetFailed);
            if (tries >= 0) {
               failIntent.putExtra(Arguments.MaxTries, tries);
            }
            app.startService(failIntent);
         }
      }, new InfoConsumer<UserInfo>() {
         // Contacts arrive one per call; the growing list is republished after each one.
         final ArrayList<UserInfo> contacts = new ArrayList<UserInfo>();

         @Override
         public void consume(UserInfo info) {
            contacts.add(info);
            app.getSmugUser().setContacts(contacts);
         }

         @Override
         public void error(String code, String message) {
            super.error(code, message);
         }
      });
   }

   public interface Broadcast {
      public static final String SessionResumed = "User.ownInfo.done";
      public static final String SessionFailed = "User.ownInfo.fail";
   }

   public interface Arguments {
      public static final String MaxTries = "Retry.count";
   }

   public interface Actions {
      public static final String ResumeSession = "User.ownInfo";
      public static final String NetFailed = "User.self.err";
   }

}
