/*
 * Links one user to one thread as a join row. The uniqueCombo on thread_id and user_id allows each
 * user only once per thread. Both foreign references hold only ids after a query.
 */
package com.evdavex.smugchat.info.obj.linked;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "thread_user")
public class EagerThreadUser {

    @DatabaseField(generatedId = false, columnName = BaseColumns._ID)
    public Integer id;

    @DatabaseField(columnName = "thread_id", foreign = true, foreignAutoRefresh = false, uniqueCombo = true)
    public EagerThreadInfo thread;

    @DatabaseField(columnName = "user_id", foreign = true, foreignAutoRefresh = false, uniqueCombo = true)
    public EagerUserInfo user;

    public EagerUserInfo getUser() {
        return user;
    }

}
