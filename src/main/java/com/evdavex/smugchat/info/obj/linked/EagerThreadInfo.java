/*
 * Maps a thread row with two lazy foreign collections: its thread_user links and its messages
 * ordered by sent_ts, newest first. The helpers walk these collections to find the latest message,
 * count unread messages since latestView, join the other participants' short names, and build a
 * ThreadInfo. Because the collections are lazy, each walk queries the database, so the DAO
 * connection must still be open.
 */
package com.evdavex.smugchat.info.obj.linked;

import android.provider.BaseColumns;
import android.util.Log;

import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

@DatabaseTable(tableName = "thread")
public class EagerThreadInfo {

    @DatabaseField(id = true, generatedId = false, columnName = BaseColumns._ID)
    long id;

    @DatabaseField(columnName = "latest_view_ts")
    long latestView;

    /**
     * With eager off, every iteration or size call on this collection runs a query rather than
     * reading a cached list.
     */
    @ForeignCollectionField(eager = false)
    ForeignCollection<EagerThreadUser> threadUsers;

    /**
     * foreignFieldName ties this collection to EagerMessageInfo's thread field, and orderAscending
     * false sorts by sent_ts with the newest first.
     */
    @ForeignCollectionField(eager = false, orderAscending = false, orderColumnName = "sent_ts", foreignFieldName = EagerMessageInfo.THREAD_MODEL_FIELD)
    ForeignCollection<EagerMessageInfo> messages;

    public EagerThreadInfo() {
    }

    public Long getId() {
        return id;
    }

    public Long getLatestView() {
        return latestView;
    }

    public ForeignCollection<EagerThreadUser> getThreadUsers() {
        // size on a lazy collection runs a database query just for this log line.
        Log.v("EagerThreadInfo", "Number of users in thread: " + threadUsers.size());
        return threadUsers;
    }

    public ForeignCollection<EagerMessageInfo> getMessages() {
        return messages;
    }

    /**
     * Scans every message rather than relying on the query order. The strict less-than keeps the
     * first message seen when send times tie. Null entries are skipped, and an empty thread gives
     * null.
     */
    public EagerMessageInfo getLatestMessage() {
        EagerMessageInfo latest = null;
        for (EagerMessageInfo m : getMessages()) {
            if (m == null) {
                continue;
            }
            if (latest == null || latest.getSent() < m.getSent()) {
                latest = m;
            }
        }
        return latest;
    }

    /**
     * Counts messages sent after latestView by someone other than ownUserId; messages with a null
     * sender are not counted. For example, with latestView 100, messages at 90 from another user,
     * 120 from another user and 130 from oneself give 1. ownUserId must be non-null.
     */
    public int getUnreadCount(Long ownUserId) {
        int unread = 0;
        for (EagerMessageInfo m : getMessages()) {
            if (m.getSent() > getLatestView() && m.getSender() != null && !ownUserId.equals(m.getSender().getId())) {
                unread++;
            }
        }
        return unread;
    }

    public String getOtherUsersString(Long ownUserId) {
        // Keyed by user id, so a user linked twice is named once. Names come out in HashMap order,
        // not thread order.
        HashMap<Long, String> names = new HashMap<Long, String>();
        for (EagerThreadUser tu : threadUsers) {
            if (tu != null) {
                EagerUserInfo u = tu.getUser();
                if (u != null && !u.getId().equals(ownUserId)) {
                    names.put(u.getId(), u.getShortName());
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String name : names.values()) {
            sb.append(", ").append(name);
        }
        // Each name is prefixed with ", ", so dropping the first two characters turns ", Ann, Bo"
        // into "Ann, Bo". With no other users, the result is "".
        return sb.length() > 2 ? sb.substring(2) : "";
    }

    /**
     * Sets a latest message only when the thread has one. It adds every linked user, including
     * one's own, with each user converted through toUserInfo.
     */
    public ThreadInfo toThreadInfo() {
        ThreadInfo out = new ThreadInfo();
        out.setId(getId().toString());
        EagerMessageInfo latest = getLatestMessage();
        if (null != latest) {
            out.setLatestMessage(latest.toMessageInfo());
        }
        if (!getThreadUsers().isEmpty()) {
            for (EagerThreadUser etf : getThreadUsers()) {
                if (null != etf) {
                    EagerUserInfo user = etf.getUser();
                    if (null != user) {
                        out.addUser(user.toUserInfo());
                    }
                }
            }
        }
        return out;
    }
}
