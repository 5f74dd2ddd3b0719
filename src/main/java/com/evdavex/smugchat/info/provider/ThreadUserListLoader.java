/*
 * Builds the member map from two queries inside the spool task: the thread's read receipts indexed
 * by user id, then the users joined to this thread's ThreadUser rows. Each user is tagged with the
 * thread id and its alive flag before it goes into the map.
 */
package com.evdavex.smugchat.info.provider;

import android.content.Context;

import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.ReadReceipts;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the members of one thread, each mapped to the time of its read receipt (0 without one).
 * A member is alive unless its receipt marks it inactive.
 */
public class ThreadUserListLoader extends DbSpoolLoader<Map<UserInfo, Long>> {
	private final ThreadInfo thread;

	public ThreadUserListLoader(Context ctx, DbSpool spool, ThreadInfo thread) {
		super(ctx, spool);
		this.thread = thread;
	}

	@Override
	Map<UserInfo, Long> loadFromDb(DbHelper db) throws SQLException {
		if (thread == null) {
			return null;
		}
		HashMap<String, ReadReceipts> receipts = new HashMap<String, ReadReceipts>();
		for (ReadReceipts rr : db.getReadReceiptsDao().queryForEq(ReadReceipts.THREAD_ID, thread.getId())) {
			// A later receipt for the same user replaces an earlier one.
			receipts.put(rr.getUserId(), rr);
		}

		QueryBuilder<ThreadUser, Integer> members = db.getThreadUserDao().queryBuilder();
		members.where().eq(ThreadUser.THREAD_COL, thread);
		Dao<UserInfo, String> userDao = db.getUserDao();

		HashMap<UserInfo, Long> users = new HashMap<UserInfo, Long>();
		// distinct keeps a user linked to the thread more than once from appearing twice.
		for (UserInfo u : userDao.query(userDao.queryBuilder().join(members).distinct().prepare())) {
			ReadReceipts rr = receipts.get(u.getId());
			u.setThreadId(thread.getId());
			u.setAlive(rr == null || !rr.getInactiveUser());
			// A receipt without a time stamp counts as 0, the same as no receipt.
			users.put(u, (rr != null && rr.getTimeStamp() != null) ? rr.getTimeStamp() : 0L);
		}
		return users;
	}
}
