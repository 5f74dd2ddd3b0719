/*
 * Stores thread–user links without duplicating them and refreshes the inbox rows of the threads
 * whose links were saved.
 */
package com.evdavex.smugchat.info.db;

import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ThreadUserProxy extends WriteProxy<ThreadUser,String> {

	public ThreadUserProxy(LocalBroadcastManager broadMan, DbSpool spool) {
		super(broadMan, spool, ThreadUser.class);
	}
	
	@Override
	protected void writeObject(DbHelper db, ThreadUser obj) throws SQLException {
		final Dao<ThreadUser,Integer>  dao = db.getThreadUserDao();
		// queryForMatching finds rows whose fields match the object's filled-in fields; if any
		// exists nothing is written, so an existing link is never updated.
		List<ThreadUser> check = dao.queryForMatching(obj);
		if (check.isEmpty()) {
			dao.create(obj);
		}
	}
	
	@Override
	protected void afterWrite(final DbHelper db, final ArrayList<ThreadUser> users,	final ArrayList<ThreadUser> deleted) {
		// Only saved links trigger the refresh; deleted ones only reach the broadcast in
		// super.afterWrite. A missing or empty inbox table is rebuilt whole.
		if (!users.isEmpty()) {
			final HashSet<String> ids = new HashSet<String>();
			for (final ThreadUser t : users) {
				ids.add(t.getThread().getId());
			}
			final String[] idArray = new String[ids.size()];
			ids.toArray(idArray);
			try {
				if (db.getInboxRowDao().isTableExists() && (db.getInboxRowDao().countOf() > 0)) {
					this.getDbSpool().getInboxRowWriter().save(db.generateNewInboxRows(idArray));
				} else {
					db.recreateInboxTable(this.getBroadcastManager());
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		super.afterWrite(db, users, deleted);
	}

}
