/*
 * Writes contacts keyed by user id. A row that already exists for the same user only gets its
 * timestamp refreshed; otherwise obj is inserted as a new row.
 */
package com.evdavex.smugchat.info.db;

import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evdavex.smugchat.info.obj.ContactInfo;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class ContactProxy extends WriteProxy<ContactInfo, Integer> {

    public ContactProxy(LocalBroadcastManager broadMan, DbSpool spool, Class<ContactInfo> ty) {
        super(broadMan, spool, ty);
    }

    @Override
    protected void writeObject(DbHelper db, ContactInfo obj) throws SQLException {
        Dao<ContactInfo, Integer> dao = db.getContactDao();
        // obj.getUser() must be non-null. The lookup matches on user_id, not on the contact's own
        // id.
        ContactInfo found = dao.queryForFirst(dao.queryBuilder().where().eq("user_id", obj.getUser().getId()).prepare());
        if (found != null) {
            Log.v("ContactProxy", "Found the existing record - don't create a new row");
            // Seconds since the epoch. No other field of obj is copied onto the found row, and
            // DbHelper's contacts trigger resets last_update to the current Unix seconds after the
            // update anyway.
            found.setLastUpdate(System.currentTimeMillis() / 1000);
            dao.update(found);
        } else {
            Log.v("ContactProxy", "Create a new Contact record");
            dao.create(obj);
        }
    }
}
