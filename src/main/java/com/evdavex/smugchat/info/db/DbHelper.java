/*
 * Opens the chat SQLite database through ORMLite, builds its schema, hands out cached DAOs and
 * assembles inbox summaries with raw SQL. Both onCreate and onUpgrade drop every table before
 * recreating it, so any version change discards stored data. An inbox summary is one row per
 * thread holding its latest message, the sender, and participant icon and name lists.
 * generateNewInboxRows returns those rows for chosen threads, with names filtered per thread.
 * recreateInboxTable materializes the same query for all threads into inbox_rows and broadcasts an
 * update.
 */
package com.evdavex.smugchat.info.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.BroadcastHub;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.ContactInfo;
import com.evdavex.smugchat.info.obj.InboxRow;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ReadReceipts;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.obj.linked.EagerAttachmentInfo;
import com.evdavex.smugchat.info.obj.linked.EagerMessageInfo;
import com.evdavex.smugchat.info.obj.linked.EagerReadReceipts;
import com.evdavex.smugchat.info.obj.linked.EagerThreadInfo;
import com.evdavex.smugchat.info.obj.linked.EagerThreadUser;
import com.evdavex.smugchat.info.obj.linked.EagerUserInfo;
import com.evdavex.smugchat.info.obj.relation.BlockedUser;
import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DbHelper extends OrmLiteSqliteOpenHelper {
    private static final String DB_NAME = "smug_chat.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which wipes all tables.
     */
    private static final int DB_VERSION = 42;

    /**
     * Each DAO field starts null, is filled by its getter on first call and is reused afterward.
     */
    private Dao<UserInfo, String> userDao;
    private Dao<MessageInfo, String> messageDao;
    private Dao<ThreadInfo, String> threadDao;
    private Dao<ReadReceipts, String> readReceiptsDao;
    private Dao<ThreadUser, Integer> threadUserDao;
    private Dao<ContactInfo, Integer> contactDao;
    private Dao<AttachmentInfo, String> photoDao;
    private Dao<InboxRow, String> inboxRowDao;

    public DbHelper(Context context) {
        this(context, DB_NAME, null, DB_VERSION);
    }

    public DbHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    /**
     * InboxRow's table is not created here; inbox_rows only comes from recreateInboxTable.
     */
    private void setupTables(ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, EagerMessageInfo.class);
            TableUtils.createTable(connectionSource, EagerAttachmentInfo.class);
            TableUtils.createTable(connectionSource, EagerThreadInfo.class);
            TableUtils.createTable(connectionSource, EagerReadReceipts.class);
            TableUtils.createTable(connectionSource, EagerUserInfo.class);
            TableUtils.createTable(connectionSource, EagerThreadUser.class);
            TableUtils.createTable(connectionSource, ContactInfo.class);
            TableUtils.createTable(connectionSource, BlockedUser.class);

            Dao<ContactInfo, Integer> mDao = getDao(ContactInfo.class);


            // After any update on contacts, this resets last_update to the current Unix time in
            // seconds. SQLite drops a table's triggers with the table, so tearDownTables lets this
            // CREATE TRIGGER succeed again.
            mDao.executeRawNoArgs("CREATE TRIGGER update_contact_timestamp "
                            + "AFTER UPDATE ON contacts "
                            + "FOR EACH ROW BEGIN "
                            + "UPDATE contacts SET last_update = strftime('%s', 'now') WHERE _id=old._id; "
                            + "END"
            );

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void tearDownTables(ConnectionSource connectionSource) {
        try {
            // The true flag ignores drop errors, so absent tables, as on a fresh file, do not stop
            // the sequence.
            TableUtils.dropTable(connectionSource, EagerMessageInfo.class, true);
            TableUtils.dropTable(connectionSource, EagerThreadInfo.class, true);
            TableUtils.dropTable(connectionSource, EagerUserInfo.class, true);
            TableUtils.dropTable(connectionSource, EagerThreadUser.class, true);
            TableUtils.dropTable(connectionSource, EagerAttachmentInfo.class, true);
            TableUtils.dropTable(connectionSource, ContactInfo.class, true);
            TableUtils.dropTable(connectionSource, BlockedUser.class, true);
            TableUtils.dropTable(connectionSource, InboxRow.class, true);
            TableUtils.dropTable(connectionSource, EagerReadReceipts.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // On a new database the drops find nothing, and their errors are ignored.
        tearDownTables(connectionSource);
        setupTables(connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        tearDownTables(connectionSource);
        setupTables(connectionSource);
    }

    public Dao<UserInfo, String> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(UserInfo.class);
        }
        return userDao;
    }

    public Dao<MessageInfo, String> getMessageDao() throws SQLException {
        if (messageDao == null) {
            messageDao = getDao(MessageInfo.class);
        }
        return messageDao;
    }

    public Dao<AttachmentInfo, String> getPhotoDao() throws SQLException {
        if (photoDao == null) {
            photoDao = getDao(AttachmentInfo.class);
        }
        return photoDao;
    }

    public Dao<ThreadInfo, String> getThreadDao() throws SQLException {
        if (threadDao == null) {
            threadDao = getDao(ThreadInfo.class);
        }
        return threadDao;
    }

    public Dao<ReadReceipts, String> getReadReceiptsDao() throws SQLException {
        if (readReceiptsDao == null) {
            readReceiptsDao = getDao(ReadReceipts.class);
        }
        return readReceiptsDao;
    }

    public Dao<ThreadUser, Integer> getThreadUserDao() throws SQLException {
        if (threadUserDao == null) {
            threadUserDao = getDao(ThreadUser.class);
        }

        return threadUserDao;
    }

    public Dao<ContactInfo, Integer> getContactDao() throws SQLException {
        if (contactDao == null) {
            contactDao = getDao(ContactInfo.class);
        }

        return contactDao;
    }

    public Dao<InboxRow, String> getInboxRowDao() throws SQLException {
        if (inboxRowDao == null) {
            inboxRowDao = getDao(InboxRow.class);
        }
        return inboxRowDao;
    }

    /**
     * Wipes and rebuilds every table, as an upgrade does. The cached DAO fields are kept.
     */
    public void clearUserData() {

        tearDownTables(getConnectionSource());
        setupTables(getConnectionSource());

    }

    /**
     * Binds the whole threadIds array to the single placeholder, so this fits only a one-id call,
     * which is how generateNewInboxRows uses it. The thread's latest sent_ts is fetched first and
     * embedded as a literal in WHERE, so the join keeps only messages at that timestamp.
     */
    public String getGingerbreadInboxQuery(SQLiteDatabase db, String fillerStr, String[] threadIds) {
        long latestTimestamp = 0;
        Cursor maxValueCursor = db.query("message",
                new String[]{"MAX(sent_ts)"},
                "thread_id=?",
                threadIds,
                null,
                null,
                null);
        if (maxValueCursor.getCount() > 0) {
            maxValueCursor.moveToFirst();
            latestTimestamp = maxValueCursor.getLong(0);
        }
        maxValueCursor.close();
        
        // The column aliases are the keys generateNewInboxRows reads back. The participant lists
        // are "id__::__value" pairs joined by commas, for example "u1__::__Ann,u2__::__Bob".
        // fillerStr holds "?" placeholders that the caller binds.
        return "SELECT t._id as _id,"
                + "t._id as sms_thread_id,"
                + "t.latest_view_ts as latest_view,"
                + "m._id as last_message_id,"
                + "m.sent_ts as message_ts,"
                + "m.body as message,"
                + "sender_u._id as last_sender_id,"
                + "sender_u.icon_url as last_sender_icon,"
                + "sender_u.phone as user_phone_list,"
                + "group_concat(DISTINCT thread_u._id|| '__::__' || thread_u.icon_url) as user_icon_list,"
                + "group_concat(DISTINCT thread_u._id|| '__::__' || thread_u.first_name) as user_name_list,"
                + "'" + InboxRow.ConversationType.SMUG.name() + "' as message_type "
                + "FROM thread t "
                + "JOIN message m "
                + "ON t._id=m.thread_id "
                + "JOIN thread_user tu "
                + "ON tu.thread_id=t._id "
                + "JOIN user thread_u  "
                + "ON thread_u._id=tu.user_id "
                + "JOIN user sender_u  "
                + "ON sender_u._id=m.sender_id "
                + "WHERE t._id IN(" + fillerStr + ")  AND m.sent_ts=" + latestTimestamp + " GROUP BY t._id";
        
    }

    /**
     * Selects each thread's latest message through HAVING m.sent_ts=max(m.sent_ts). This relies on
     * SQLite taking bare columns from the row that holds the max. The db parameter is not used.
     */
    public String getInboxQuery(SQLiteDatabase db, String fillerStr) {
        return "SELECT t._id as _id,"
                + "t._id as sms_thread_id,"
                + "t.latest_view_ts as latest_view,"
                + "m._id as last_message_id,"
                + "m.sent_ts as message_ts,"
                + "m.body as message,"
                + "sender_u._id as last_sender_id,"
                + "sender_u.icon_url as last_sender_icon,"
                + "sender_u.phone as user_phone_list,"
                + "group_concat(DISTINCT thread_u._id|| '__::__' || thread_u.icon_url) as user_icon_list,"
                + "group_concat(DISTINCT thread_u._id|| '__::__' || thread_u.first_name) as user_name_list,"
                + "'" + InboxRow.ConversationType.SMUG.name() + "' as message_type "
                + "FROM thread t "
                + "JOIN message m "
                + "ON t._id=m.thread_id "
                + "JOIN thread_user tu "
                + "ON tu.thread_id=t._id "
                + "JOIN user thread_u  "
                + "ON thread_u._id=tu.user_id "
                + "JOIN user sender_u  "
                + "ON sender_u._id=m.sender_id "
                + "WHERE t._id IN(" + fillerStr + ") " + " GROUP BY t._id HAVING m.sent_ts=max(m.sent_ts)";
    }
    
    public List<InboxRow> generateNewInboxRows(String [] threadIds) throws SQLException {
        StringBuilder filler = new StringBuilder();
        // Finds a thread's users whose read receipt for that thread has inactive_user = 0, plus
        // thread members with no read receipt at all. It is bound as "0", id, id, id.
        String sq ="SELECT t.first_name, t._id FROM user t "
                + " LEFT JOIN read_receipts r on r.user_id = t._id"
                + " LEFT JOIN thread_user u on u.user_id = t._id"
                + " WHERE (r.inactive_user = ?  "
                + " AND r.thread_id = ? "
                + " AND u.thread_id = ? )"
                + " OR (r._id IS NULL AND  "
                + " u.thread_id = ? )";

        SQLiteDatabase  database = getReadableDatabase();
        HashMap<String, String> threadNames = new HashMap<String, String>();
        for (String id : threadIds) {
            String newName = "";
            // One placeholder is added per id; for three ids filler becomes ", ?, ?, ?", which is
            // later trimmed to "?, ?, ?". This keeps the placeholder count equal to
            // threadIds.length for the rawQuery binding.
            filler.append(", ").append("?");
            if (database != null){
                Cursor curCalllog = database.rawQuery(sq, new String[]{ "0", id, id, id });
                if(curCalllog != null && curCalllog.moveToFirst()){
                    do {
                        ContentValues namerow = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(curCalllog, namerow);
                        // Leaves the signed-in user out, so the name list shows only the other
                        // participants.
                        if (!SmugApplication.getInstance().getSmugUser().getSelfInfo().getId().equals(namerow.getAsString("_id"))) {
                            newName += namerow.getAsString("_id")+ "__::__" +namerow.getAsString("first_name") +",";
                        }
                    } while (curCalllog.moveToNext());
                    // Drops the trailing comma, for example "u2__::__Bob,u3__::__Cy," becomes
                    // "u2__::__Bob,u3__::__Cy". If every row was the signed-in user, an empty
                    // string is stored.
                    threadNames.put(id, newName.replaceAll(",$", ""));
                }
                if (curCalllog != null) {
                    curCalllog.close();
                }


            }
        }
        // An empty threadIds array leaves filler empty and falls through to an empty list.
        if(filler.length() > 2){
            String fillerStr = filler.substring(2);



            SQLiteDatabase   db = getReadableDatabase();
            String query = null;
            // Only a single-id call before Honeycomb takes the two-step query. Multiple ids always
            // use getInboxQuery.
            if (threadIds != null && threadIds.length == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                query = getGingerbreadInboxQuery(db, fillerStr, threadIds);
            } else {
                query = getInboxQuery(db, fillerStr);
            }

            if(db != null){
                Cursor read = db.rawQuery(query,
                                          threadIds);
                // An empty result closes the cursor and ends in the empty list below.
                if(read.getCount() > 0 && read.getColumnCount() > 0){
                    read.moveToFirst();
                    List<InboxRow> list = new LinkedList<InboxRow>();
                    do{
                        ContentValues row = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(read, row);
                        InboxRow iRow;
                        
                        iRow = new InboxRow();
                        iRow.id = row.getAsString("_id");
                        String newname = threadNames.get(iRow.id);
                        // Rows with a null or empty thread id are not added.
                        if (iRow.id != null && iRow.id.length() >0) {
                            iRow.lastView = row.getAsLong("latest_view");
                            iRow.latestMessageId = row.getAsString("last_message_id");
                            iRow.latestMessageDelivered = row.getAsLong("message_ts");
                            iRow.content = row.getAsString("message");
                            iRow.senderId = row.getAsString("last_sender_id");
                            iRow.senderIcon = row.getAsString("last_sender_icon");
                            iRow.userIconList = row.getAsString("user_icon_list");
                            iRow.userNameList = row.getAsString("user_name_list");
                            iRow.userPhoneList = row.getAsString("user_phone_list");
                            iRow.type = InboxRow.ConversationType.SMUG;
                            list.add(iRow);
                        }
                        // The per-thread name list computed above replaces the SQL user_name_list.
                        // Unlike the SQL list, it excludes the signed-in user and inactive users.
                        if (newname != null && !newname.equals("")) {
                             list.get(list.size()-1).setuserNameList(newname);
                        }
                        
                    }while(read.moveToNext());
                    read.close();
                    return list;
                }else if(read !=null && !read.isClosed()){
                    read.close();
                }
            }
        }
        return new LinkedList<InboxRow>();
    }

    /**
     * Rebuilds inbox_rows from scratch over every thread, since this query has no IN filter. The
     * broadcast is sent only when a database handle was obtained.
     */
    public void recreateInboxTable(LocalBroadcastManager broadcastManager) {
        SQLiteDatabase db = getWritableDatabase();
        String populateTempTable = "CREATE TABLE inbox_rows AS "
                + " SELECT t._id as _id,"
                + "t._id as sms_thread_id,"
                + "t.latest_view_ts as latest_view,"
                + "m._id as last_message_id,"
                + "m.sent_ts as message_ts,"
                + "m.body as message,"
                + "sender_u._id as last_sender_id,"
                + "sender_u.icon_url as last_sender_icon,"
                + "sender_u.phone as user_phone_list,"
                + "group_concat(DISTINCT thread_u._id|| '__::__' || thread_u.icon_url) as user_icon_list,"
                + "group_concat(DISTINCT thread_u._id|| '__::__' || thread_u.first_name) as user_name_list,"
                + "'" + InboxRow.ConversationType.SMUG.name() + "' as message_type "
                + "FROM thread t "
                + "JOIN message m "
                + "ON t._id=m.thread_id "
                + "JOIN thread_user tu "
                + "ON tu.thread_id=t._id "
                + "JOIN user thread_u  "
                + "ON thread_u._id=tu.user_id "
                + "JOIN user sender_u  "
                + "ON sender_u._id=m.sender_id "
                + "GROUP BY t._id HAVING m.sent_ts=max(m.sent_ts)";
        if (db != null) {
            // The old table is dropped first because CREATE TABLE ... AS fails when the table
            // already exists.
            db.execSQL("DROP TABLE IF EXISTS inbox_rows");
            db.execSQL(populateTempTable);
            broadcastManager.sendBroadcast(BroadcastHub.broadcastInboxUpdate());
        }
    }
}
