/*
 * Read receipts have database-generated integer ids, where 0 means unassigned.
 */
package com.evdavex.smugchat.info.db;

import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.info.obj.ReadReceipts;

import java.sql.SQLException;

public class ReadReceiptsProxy extends GeneratedIdProxy<ReadReceipts,Integer> {

	public ReadReceiptsProxy(LocalBroadcastManager broadman, DbSpool spool,	Class<ReadReceipts> ty) {
		super(broadman, spool, ty);
	}

	@Override
	Integer defaultValue() {
		return 0;
	}
	
	@Override
	void writeObject(DbHelper db, ReadReceipts obj) throws SQLException {
		// A receipt for a thread and user already stored takes over that row's id, so
		// createOrUpdate updates the row instead of adding a second one.
		final ReadReceipts existing = db.getReadReceiptsDao().queryForFirst(db.getReadReceiptsDao().queryBuilder().where().eq("thread_id", obj.getThreadId()).and().eq("user_id", obj.getUserId()).prepare());
		if (existing != null) {
			obj.setId(existing.getId());
		}
		super.writeObject(db, obj);
	}
}
