/*
 * Repairs and normalises the local database at startup: a caller starts the service with the
 * Prepare action, onHandleIntent passes it to prepareDb, and prepareDb queues one task on the
 * application's DbSpool. That task fixes the inbox table, marks unfinished attachments and pending
 * messages as failed, and finally sends DbPrepared as a local broadcast. Listeners should wait for
 * that broadcast, because it is sent only after every step succeeded. Any SQLException stops the
 * task, and then no broadcast is sent at all.
 */
package com.evdavex.smugchat.init;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.InboxRow;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.mailman.SmugIntentService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

public class PrepareDbService extends SmugIntentService {

    public PrepareDbService() {
        super("PrepareDbService");
    }

    /**
     * Only starts the service; the database work runs later on the DbSpool, so callers learn that
     * it finished only through Broadcast.DbPrepared.
     */
    public static void prepareDb(Context context) {
        Intent prepareIntent = new Intent(context,
                PrepareDbService.class);
        prepareIntent.setAction(Actions.Prepare);
        context.startService(prepareIntent);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // A null or unknown action is ignored, because equals is called on the constant and
        // returns false.
        if (Actions.Prepare.equals(action)) {
            prepareDb();
        }
    }

    void prepareDb() {
        final SmugApplication app = getSmugApplication();
        app.getDbSpool().enqueue(new DbSpool.DbTask() {
            @Override
            public void executeDbTask(DbHelper dbHlp) {
                try {
                    Dao<InboxRow, String> inboxDao =
                            dbHlp.getInboxRowDao();
                    // The inbox is recreated in two cases: the table is missing, or threads exist
                    // while the inbox has no rows. For example, 12 threads and 0 inbox rows takes
                    // the second branch; 0 threads and 0 inbox rows leaves the table alone.
                    if (!inboxDao.isTableExists()) {
                        dbHlp.recreateInboxTable(
                                LocalBroadcastManager.getInstance(app));
                    } else if (dbHlp.getThreadDao().countOf() > 0 &&
                            inboxDao.countOf() == 0) {
                        dbHlp.recreateInboxTable(
                                LocalBroadcastManager.getInstance(app));
                    }

                    // PENDING entries that reach here are, by definition,
                    // failed
                    UpdateBuilder<AttachmentInfo, String> updateBuilder = dbHlp.getPhotoDao().updateBuilder();
                    // Every attachment row whose photo_id is still null gets failed set to true.
                    updateBuilder.where().isNull("photo_id");
                    updateBuilder.updateColumnValue("failed", true);
                    dbHlp.getPhotoDao().update(updateBuilder.prepare());

                    UpdateBuilder<MessageInfo, String> msgsUpdateBuilder = dbHlp.getMessageDao().updateBuilder();
                    msgsUpdateBuilder.where().eq("pending", true);
                    msgsUpdateBuilder.updateColumnValue("failed", true);
                    dbHlp.getMessageDao().update(msgsUpdateBuilder.prepare());

                    LocalBroadcastManager.getInstance(app)
                            .sendBroadcast(new Intent(Broadcast.DbPrepared));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public interface Broadcast {
        public static final String DbPrepared = "PrepareDb.done";
    }

    public interface Actions {
        public static final String Prepare = "PrepareDb";
    }

}
