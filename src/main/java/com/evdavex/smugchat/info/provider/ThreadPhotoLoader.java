/*
 * Runs one ORMLite query for the thread's AttachmentInfo rows inside the spool task and returns a
 * plain list. The list holds no open cursor, so the empty default releaseData is enough.
 */
package com.evdavex.smugchat.info.provider;

import android.content.Context;

import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Loads the attachments (photos and videos) of one thread, in their ordinal order.
 */
public class ThreadPhotoLoader extends DbSpoolLoader<List<AttachmentInfo>> {
	private final ThreadInfo thread;

	public ThreadPhotoLoader(Context ctx, DbSpool spool, ThreadInfo thread) {
		super(ctx, spool);
		this.thread = thread;
	}

	@Override
	List<AttachmentInfo> loadFromDb(DbHelper db) throws SQLException {
		if (thread == null) {
			// No thread gives null, which DbSpoolLoader delivers as it is.
			return null;
		}
		Dao<AttachmentInfo, String> dao = db.getPhotoDao();
		return dao.query(dao.queryBuilder().orderBy(AttachmentInfo.ORDINAL_FIELD, true)
				.where().eq(AttachmentInfo.THREAD_FIELD, thread.getId()).prepare());
	}
}
