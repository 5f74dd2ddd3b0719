/*
 * Maps one read_receipts row, which records a user's read timestamp in a thread. With useGetSet,
 * ORMLite reads and writes each column through the accessors below. toReadReceipts copies the id,
 * thread, user and timestamp into a ReadReceipts.
 */
package com.evdavex.smugchat.info.obj.linked;

import android.provider.BaseColumns;

import com.evdavex.smugchat.info.obj.ReadReceipts;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "read_receipts")
public class EagerReadReceipts {

    /**
     * The id is not generated and starts at 0, so a distinct id must be set before each row is
     * saved.
     */
    @DatabaseField(canBeNull = false, generatedId = false, columnName = BaseColumns._ID, useGetSet = true, id = true)
    Integer id = 0;

    @DatabaseField(canBeNull = true, columnName = "thread_id", useGetSet = true)
    String threadId;

    @DatabaseField(columnName = "user_id", useGetSet = true)
    String userId;

    @DatabaseField(columnName = "timestamp", useGetSet = true)
    Long timeStamp;

    /**
     * This column defaults to 0 (false) when not written.
     */
    @DatabaseField(columnName = "inactive_user", defaultValue = "0", useGetSet = true)
    boolean inactiveUser;

    public EagerReadReceipts() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer newId) {
        id = newId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String ti) {
        threadId = ti;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String uid) {
        userId = uid;
    }


    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long ts) {
        timeStamp = ts;
    }

    public void setInactiveUser(boolean ac) {
        inactiveUser = ac;
    }

    public boolean getInactiveUser() {
        return inactiveUser;
    }

    /**
     * The inactiveUser flag is not copied.
     */
    public ReadReceipts toReadReceipts() {
        ReadReceipts out = new ReadReceipts();
        out.setId(id);
        out.setThreadId(threadId);
        out.setUserId(userId);
        out.setTimeStamp(timeStamp);
        return out;
    }
}
