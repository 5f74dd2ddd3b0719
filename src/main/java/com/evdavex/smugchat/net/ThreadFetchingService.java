/*
 * Runs as a queued intent service that pulls inbox threads, single threads, thread messages and
 * contacts from the API and writes them to the local database. Static helpers such as loadInbox
 * build an Intent carrying an Action string and start the service, and onHandleIntent dispatches
 * on that string to a private method that hands a consumer to the API connector. ThreadConsumer
 * saves each thread's users, then, in one DbSpool task, compares the thread's latest message with
 * the newest stored sent_ts, schedules a LoadMessages intent back into this service when newer
 * messages exist, and broadcasts each stored change locally. MessageConsumer derives a message
 * type from the attachments and saves the message.
 */
package com.evdavex.smugchat.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.gcm.NotificationService;
import com.evdavex.smugchat.info.BroadcastHub;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.MessagePollingService;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.evdavex.smugchat.mailman.SmugIntentService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ThreadFetchingService extends SmugIntentService {
    // Public Constant
    public static final int MESSAGE_PAGE_SIZE = 15;

    /**
     * Arguments passed by Intent
     */
    public static final class Argument {
        public static final String ThreadId = "Fetch.ThreadId";
        /**
         * Carries the newest sent_ts already stored for the thread; onHandleIntent reads it with a
         * default of 0.
         */
        public static final String LatestSentTS = "Update.Long.SentTS";
        public static final String ThreadInfo = "Update.ThreadInfo";
    }

    /**
     * Actions passed by Intent
     */
    public static final class Action {
        public static final String LoadInbox = "Inbox.load";
        public static final String LoadThread = "Thread.load";
        public static final String LoadMessages = "Thread.loadMessages";
        public static final String LoadContact = "Contact.load";
    }


    public ThreadFetchingService() {
        super(ThreadFetchingService.class.getSimpleName());
    }

    /**
     * Receives ThreadInfo objects from getThreads or getThread and persists them. ctx serves
     * broadcasts, alarms and further API calls, and db is the spool whose queued tasks run against
     * a DbHelper.
     */
    private static class ThreadConsumer extends InfoConsumer<ThreadInfo> {
        final Context ctx;
        final DbSpool db;

        public ThreadConsumer(Context c, DbSpool d) {
            ctx = c;
            db = d;
        }

        @Override
        public void consume(final ThreadInfo info) {
            // A null thread is ignored, so nothing is saved or broadcast for it.
            if (info != null) {
                // Gather Users in Thread
                final List<ThreadUser> threadUsers = new LinkedList<ThreadUser>();
                // The join rows are built here, before the queued task runs, so the task only has
                // to insert them.
                for (UserInfo u : info.getUsers()) {
                    threadUsers.add(new ThreadUser(info, u));
                }

                //Put Users
                db.getUserWriter().save(info.getUsers());

                // Save the rest in one queued database task
                db.enqueue(new DbSpool.DbTask() {
                    @Override
                    public void executeDbTask(DbHelper db) {
                        // Fetch Messages
                        try {
                            // This is the newest stored sent_ts for this thread; a result of 0 is
                            // treated below as an empty thread.
                            long latest = db.getMessageDao().queryRawValue("SELECT MAX(sent_ts) FROM message WHERE thread_id=?", info.getId());

                            // With no latest message, the stored-message check, the message save
                            // and the MessageInfo broadcast are all skipped, but thread users and
                            // the thread row are still stored below.
                            if (info.getLatestMessage() != null) {
                                // Checking for new messages
                                if (latest == 0) {
                                    // For an empty thread, the first page is fetched using the
                                    // current time in seconds, so 12345678 ms becomes 12345.
                                    // Otherwise a newer latest message triggers a delayed load
                                    // from the stored timestamp plus a notification.
                                    MessagePollingService.fetchMoreThreadMessages(ctx, info, System.currentTimeMillis() / 1000, MESSAGE_PAGE_SIZE);
                                } else if (info.getLatestMessage().getSentTs() > latest) {
                                    // New messages detected, load in latest messages
                                    loadThreadMessages(info, latest);

                                    // Fetch User
                                    new SmugApiConnector(ctx, SmugApplication.getInstance().getNetworkSpool()).getUserInfo(info.getLatestMessage().getSenderId(), new InfoConsumer<UserInfo>() {
                                        @Override
                                        public void consume(UserInfo user) {
                                            // The notification is shown only once the sender's
                                            // UserInfo arrives, and it gets a copy of the latest
                                            // message's photo collection as attachments.
                                            NotificationService.showMessageNotification(ctx, info.getLatestMessage(), user, info, new ArrayList<AttachmentInfo>(info.getLatestMessage().getPhotoCollection()));
                                        }
                                    });
                                }

                                // Store Latest item as registered information
                                db.getMessageDao().createOrUpdate(info.getLatestMessage());

                                // Broadcast changes
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(BroadcastHub.broadcastUpdate(MessageInfo.class, info.getLatestMessage()));
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        // Put ThreadUsers in
                        ArrayList<ThreadUser> updatedAttendance = new ArrayList<ThreadUser>();
                        // createIfNotExists leaves existing rows alone, so consuming the same
                        // thread again does not duplicate attendance. A row that throws is left
                        // out of the broadcast list.
                        for (ThreadUser tu : threadUsers) {
                            try {
                                db.getThreadUserDao().createIfNotExists(tu);
                                updatedAttendance.add(tu);
                            } catch (SQLException e) {
                                // Failed entries are skipped
                            }
                        }

                        // The broadcast is sent only when at least one insert succeeded, so a
                        // thread with no users, or with every insert failing, sends nothing.
                        if (!updatedAttendance.isEmpty()) {
                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(BroadcastHub.broadcastUpdate(ThreadUser.class, updatedAttendance));
                        }

                        // Store Thread Information
                        try {
                            // The thread row is written after its users and messages. Inbox
                            // progress then receives the total thread count, and the inbox row is
                            // regenerated for just this thread id.
                            db.getThreadDao().createOrUpdate(info);

                            SmugApplication.getInstance().updateInboxProgress(db.getThreadDao().countOf());

                            // Broadcast changes
                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(BroadcastHub.broadcastUpdate(ThreadInfo.class, info));

                            // Store Inbox Row
                            ThreadConsumer.this.db.getInboxRowWriter().save(db.generateNewInboxRows(new String[]{info.getId()}));
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Schedules the message load rather than running it: a one-shot alarm one second from now
         * fires a LoadMessages intent carrying the thread and the stored latest sent_ts. The
         * request code is the thread's hashCode and FLAG_UPDATE_CURRENT is set, so a second call
         * with an equal hash before the alarm fires updates the extras and replaces that alarm
         * instead of adding another.
         */
        void loadThreadMessages(ThreadInfo info, long latestTime) {
            // Create Load Message Intent.
            Intent loadIntent = new Intent(ctx, ThreadFetchingService.class);
            loadIntent.setAction(Action.LoadMessages);
            loadIntent.putExtra(Argument.ThreadInfo, info);
            loadIntent.putExtra(Argument.LatestSentTS, latestTime);

            // Create Alarm
            PendingIntent pend = PendingIntent.getService(ctx, info.hashCode(), loadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device, so a sleeping device gets the intent when
            // it next wakes.
            mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pend);
        }
    }

    /**
     * Saves each MessageInfo from getThreadMessages after deriving its type. Only the first photo
     * decides between VIDEO and IMAGE, so a video followed by an image gives VIDEO. Without
     * photos, a non-empty audio URL gives AUDIO, and anything else is TEXT.
     */
    static class MessageConsumer extends InfoConsumer<MessageInfo> {
        final DbSpool db;

        public MessageConsumer(DbSpool d) {
            db = d;
        }

        @Override
        public void consume(MessageInfo info) {
            // Determine Message Type
            MessageInfo.MessageType mesType;
            if (info.getPhotoCollection() != null && !info.getPhotoCollection().isEmpty()) {
                AttachmentInfo p = info.getPhotoCollection().iterator().next();
                if (p.isVideo()) {
                    mesType = MessageInfo.MessageType.VIDEO;
                } else {
                    mesType = MessageInfo.MessageType.IMAGE;
                }

                // Photo rows go to their own writer, and only when the collection is non-empty.
                db.getPhotoWriter().save(info.getPhotoCollection());
            } else if (!TextUtils.isEmpty(info.getAudioAttachmentUrl())) {
                mesType = MessageInfo.MessageType.AUDIO;
            } else {
                mesType = MessageInfo.MessageType.TEXT;
            }

            // A type already set on the message is kept; the derived type only fills a null, while
            // attachments are saved either way.
            if (info.getMessageType() == null) {
                info.setMessageType(mesType);
            }

            db.getMessageWriter().save(info);
        }
    }

    /**
     * Only starts the service; the fetch happens when onHandleIntent receives the LoadInbox
     * action.
     */
    public static void loadInbox(Context context) {
        Intent load = new Intent(context, ThreadFetchingService.class);
        load.setAction(Action.LoadInbox);
        context.startService(load);
    }

    private void loadInbox() {
        getApi().getThreads(new ThreadConsumer(getApplication(), getSmugApplication().getDbSpool()));
    }

    private void loadThreadMessages(ThreadInfo thread, long since) {
        getApi().getThreadMessages(thread, since, new MessageConsumer(getSmugApplication().getDbSpool()));
    }

    public static void loadThread(Context context, String threadId) {
        Intent load = new Intent(context, ThreadFetchingService.class);
        load.setAction(Action.LoadThread);
        load.putExtra(ThreadFetchingService.Argument.ThreadId, threadId);
        context.startService(load);
    }

    private void loadThreadData(String threadId) {
        getApi().getThread(threadId, new ThreadConsumer(getApplication(), getSmugApplication().getDbSpool()));
    }

    public static void loadContact(Context ctx) {
        Intent load = new Intent(ctx, ThreadFetchingService.class);
        load.setAction(Action.LoadContact);
        ctx.startService(load);
    }

    private void loadContact() {
        getSmugApplication().getSmugUser().updateContacts(this, 10000, true);
    }

    /**
     * Dispatches on the intent action, and an unrecognised action does nothing. For LoadMessages,
     * a missing timestamp extra becomes 0.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (Action.LoadInbox.equals(action)) {
            loadInbox();
        } else if (Action.LoadThread.equals(action)) {
            loadThreadData(intent.getStringExtra(Argument.ThreadId));
        } else if (Action.LoadMessages.equals(action)) {
            ThreadInfo ti = intent.getParcelableExtra(ThreadFetchingService.Argument.ThreadInfo);
            loadThreadMessages(ti, intent.getLongExtra(Argument.LatestSentTS, 0));
        } else if (Action.LoadContact.equals(action)) {
            loadContact();
        }
    }
}
