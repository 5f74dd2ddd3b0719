/*
 * Runs ORMLite queries for one thread's MessageInfo rows inside the spool task: first the newest
 * message, kept for getLatestMessage, then an iterator over all of them in send order. Each
 * iterator holds an open database cursor until releaseData closes it, which DbSpoolLoader does
 * when a newer load replaces it or the loader resets.
 */
package com.evdavex.smugchat.info.provider;

import android.content.Context;

import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Loads the messages of one thread, oldest first, as a database iterator standing on its first
 * row, since SmugDbAdapter moves it relative to position 0. A replaced iterator is closed.
 */
public class ThreadIteratorLoader extends DbSpoolLoader<CloseableIterator<MessageInfo>> {
	private final ThreadInfo thread;
	/**
	 * Written inside the spool task and read from other threads, hence volatile.
	 */
	private volatile MessageInfo latestMessage;

	public ThreadIteratorLoader(Context ctx, DbSpool spool, ThreadInfo thread) {
		super(ctx, spool);
		this.thread = thread;
	}

	/**
	 * The newest message of the thread as of the last load, or null.
	 */
	public MessageInfo getLatestMessage() {
		return latestMessage;
	}

	@Override
	CloseableIterator<MessageInfo> loadFromDb(DbHelper db) throws SQLException {
		if (thread == null) {
			// Without a thread nothing is queried; latestMessage keeps its last value.
			return null;
		}
		Dao<MessageInfo, String> dao = db.getMessageDao();
		// Descending by send time, so the first row is the newest; the result is null when the
		// thread has no messages.
		latestMessage = dao.queryForFirst(dao.queryBuilder().orderBy(MessageInfo.SENT_TS_FIELD, false)
				.where().eq(MessageInfo.THREAD_FIELD, thread.getId()).prepare());
		CloseableIterator<MessageInfo> iterator = dao.iterator(dao.queryBuilder().orderBy(MessageInfo.SENT_TS_FIELD, true)
				.where().eq(MessageInfo.THREAD_FIELD, thread.getId()).prepare());
		iterator.first();
		return iterator;
	}

	@Override
	void releaseData(CloseableIterator<MessageInfo> old) {
		old.closeQuietly();
	}
}
