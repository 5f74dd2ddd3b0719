/*
 * Maps rows of the "message" table through ORMLite. The sender and thread are held as foreign
 * references to UserInfo and ThreadInfo rows, stored through their sender_id and thread_id
 * columns.
 */
package com.evdavex.smugchat.info.obj.linked;

import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "message")
public class JoinerMessageInfo {
    @DatabaseField(columnName = "_id")
    String id;

    @DatabaseField(columnName = "body")
    String body;

    @DatabaseField(foreign = true, columnName = "sender_id")
    UserInfo sender;

    @DatabaseField(columnName = "sent_ts")
    Long sentTS;

    @DatabaseField(foreign = true, columnName = "thread_id")
    ThreadInfo thread;
}
