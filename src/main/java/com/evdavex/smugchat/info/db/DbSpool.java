/*
 * Runs database work one task at a time on a SerialTaskRunner and hands out one lazily built write
 * proxy per stored type. Every proxy shares this spool's DbHelper and broadcast manager. Write
 * proxies queue themselves here as DbTasks whenever they hold pending saves or deletes. After
 * their rows are written, the thread and message writers regenerate the inbox rows of the affected
 * threads through the inbox row writer. That writer then queues a further batch of its own, and
 * the usual update broadcast follows.
 */
package com.evdavex.smugchat.info.db;

import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.InboxRow;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ReadReceipts;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.evdavex.smugchat.util.SerialTaskRunner;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

public class DbSpool {

	/**
	 * Unit of queued work; it receives the spool's DbHelper when the runner reaches it.
	 */
	public interface DbTask {
		public void executeDbTask(final DbHelper db);
	}
	
	private final DbHelper db;
	private final SerialTaskRunner doing;
	private final LocalBroadcastManager broadcast;
	
	public DbSpool(final DbHelper db, final SerialTaskRunner doing, final LocalBroadcastManager broadman) {
		this.db = db;
		this.doing = doing;
		this.broadcast = broadman;
	}
	
	/**
	 * Any Exception from the task is printed and swallowed here, so one failing task does not
	 * surface through the runner.
	 */
	Runnable wrapDbTask(final DbTask task) {
		return new Runnable() {			
			@Override
			public void run() {
				try {
					task.executeDbTask(db);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	public void enqueue(final DbTask task) {
		this.doing.execute(wrapDbTask(task));
	}
	
	/**
	 * Same wrapping as enqueue but submitted through the runner's executePriority; how that orders
	 * against ordinary tasks is decided by SerialTaskRunner.
	 */
	public void enqueuePriority(final DbTask task) {
		this.doing.executePriority(wrapDbTask(task));
	}
	
	/**
	 * Each writer stays null until its getter first runs; after that the same instance is
	 * returned, so all callers share one backlog per type.
	 */
	private WriteProxy<UserInfo,String> userWriter;
	private WriteProxy<InboxRow,String> inboxRowWriter;
	private WriteProxy<MessageInfo,String> messageWriter;
	private WriteProxy<ThreadInfo, String> threadWriter;
	private WriteProxy<AttachmentInfo, Integer> photoWriter;
	private WriteProxy<ReadReceipts, Integer> receiptWriter;
	private ThreadUserProxy threadUserWriter;

	public WriteProxy<UserInfo,String> getUserWriter() {
		if (this.userWriter == null) {
			this.userWriter = new WriteProxy<UserInfo, String>(this.broadcast, this, UserInfo.class);
		}
		return this.userWriter;
	}
	
	public WriteProxy<InboxRow, String> getInboxRowWriter() {
		if (this.inboxRowWriter == null) {
			this.inboxRowWriter = new WriteProxy<InboxRow, String>(this.broadcast, this, InboxRow.class);
		}
		return this.inboxRowWriter;
	}
	
	/**
	 * Returns a MessageWriter, so saved or deleted messages also refresh inbox rows.
	 */
	public WriteProxy<MessageInfo, String> getMessageWriter() {
		if (this.messageWriter == null) {
			this.messageWriter = new MessageWriter(this.broadcast, this);
		}
		return this.messageWriter;
	}
	
	public WriteProxy<ThreadInfo, String> getThreadWriter() {
		if (this.threadWriter == null) {
			this.threadWriter = new ThreadWriter(this.broadcast, this);
		}
		return this.threadWriter;
	}
	
	public WriteProxy<AttachmentInfo, Integer> getPhotoWriter() {
		if (this.photoWriter == null) {
			// Attachments get an AttachmentProxy rather than the plain WriteProxy used for users
			// and inbox rows.
			this.photoWriter = new AttachmentProxy(this.broadcast, this);
		}
		return this.photoWriter;
	}
	
	public WriteProxy<ReadReceipts,Integer> getReceiptWriter() {
		if (this.receiptWriter == null) {
			this.receiptWriter = new ReadReceiptsProxy(this.broadcast, this, ReadReceipts.class);
		}
		return this.receiptWriter;
	}
	
	public WriteProxy<ThreadUser, String> getThreadUserWriter() {
		if (this.threadUserWriter == null) {
			this.threadUserWriter = new ThreadUserProxy(this.broadcast, this);
		}
		return this.threadUserWriter;
	}


	static class ThreadWriter extends WriteProxy<ThreadInfo, String> {
		public ThreadWriter(LocalBroadcastManager broadman, DbSpool spool) {
			super(broadman, spool, ThreadInfo.class);
		}

		@Override
		protected void afterWrite(final DbHelper db, final ArrayList<ThreadInfo> saved,	final ArrayList<ThreadInfo> deleted) {
			// Duplicate thread ids in one batch collapse in the set, so each thread's inbox row is
			// generated once.
			if (!saved.isEmpty()) {
				final HashSet<String> ids = new HashSet<String>();
				for (final ThreadInfo t : saved) {
					ids.add(t.getId());
				}
				final String[] idArray = new String[ids.size()];
				ids.toArray(idArray);
				try {
					// When the inbox table is missing or empty, the whole table is rebuilt instead
					// of patching single rows.
					if (db.getInboxRowDao().isTableExists() && (db.getInboxRowDao().countOf() > 0)) {
						this.getDbSpool().getInboxRowWriter().save(db.generateNewInboxRows(idArray));
					} else {
						db.recreateInboxTable(this.getBroadcastManager());
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (!deleted.isEmpty()) {
				try {
					final HashSet<String> ids = new HashSet<String>();
					for (final ThreadInfo t : deleted) {
						ids.add(t.getId());
					}
					final Dao<InboxRow, String> inboxDao = db.getInboxRowDao();
					// Selects inbox rows whose _id equals a deleted thread's id and removes them
					// through the inbox writer, so the removal is queued and broadcast like any
					// other delete.
					this.getDbSpool().getInboxRowWriter().delete(inboxDao.query(inboxDao.queryBuilder().where().in("_id", ids).prepare()));
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			}
			// Called last, so the thread broadcast follows the inbox work queued above.
			super.afterWrite(db, saved, deleted);
		}
	}
	
	static class MessageWriter extends WriteProxy<MessageInfo,String> {
		
		public MessageWriter(LocalBroadcastManager broadman, DbSpool spool) {
			super(broadman, spool, MessageInfo.class);
		}

		@Override
		protected void afterWrite(final DbHelper db, final ArrayList<MessageInfo> messages,	final ArrayList<MessageInfo> deleted) {
			// Both saved and deleted messages change their thread's inbox row; for example, three
			// messages spread over two threads yield two thread ids.
			if (!messages.isEmpty() || !deleted.isEmpty()) {
				final HashSet<String> ids = new HashSet<String>();
				for (final MessageInfo m : messages) {
					ids.add(m.getThreadId());
				}
				for (final MessageInfo m : deleted) {
					ids.add(m.getThreadId());
				}
				final String[] idArray = new String[ids.size()];
				ids.toArray(idArray);
				try {
					final Dao<InboxRow,String> dao = db.getInboxRowDao();
					if (dao.isTableExists() && (dao.countOf() > 0)) {
						this.getDbSpool().getInboxRowWriter().save(db.generateNewInboxRows(idArray));
					} else {
						db.recreateInboxTable(this.getBroadcastManager());
					}
				} catch (final SQLException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			super.afterWrite(db, messages, deleted);
		}
	}
}
