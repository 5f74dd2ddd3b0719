/*
 * Collects saves and deletes for one stored type in maps keyed by id and writes them in batches on
 * the DbSpool. Any thread may call save, delete or swap, after which the proxy queues itself as a
 * DbTask. executeDbTask snapshots and clears both maps, then in one transaction writes each saved
 * item, deletes the rest and calls afterWrite, which broadcasts the changes. Because entries are
 * keyed, only the latest object per id in a batch is written. Subclasses change the write, delete
 * and follow-up steps, and as an InfoConsumer it saves whatever it is handed.
 */
package com.evdavex.smugchat.info.db;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.info.BroadcastHub;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.InfoObject;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class WriteProxy<Info extends InfoObject<Key>,Key> extends InfoConsumer<Info> implements DbSpool.DbTask {

	/**
	 * Pending work, mapping each key to its latest object; saving the same id twice before a run
	 * keeps only the second object.
	 */
	protected final ConcurrentHashMap<Key,Info> saveBacklog = new ConcurrentHashMap<Key, Info>();
	protected final ConcurrentHashMap<Key,Info> deleteBacklog = new ConcurrentHashMap<Key, Info>();
	/**
	 * Weak keys, so a cached DAO does not keep its DbHelper reachable.
	 */
	private final WeakHashMap<DbHelper,Dao<Info,Key>> daoCache = new WeakHashMap<DbHelper, Dao<Info,Key>>();
	protected final DbSpool spool;
	private final Class<Info> type;
	
	protected final LocalBroadcastManager manager;
	
	public WriteProxy(LocalBroadcastManager broadman, DbSpool spool, Class<Info> ty) {
		this.spool = spool;
		this.type = ty;
		this.manager = broadman;
	}

	@Override
	public void executeDbTask(final DbHelper db) {
		try {
			TransactionManager.callInTransaction(this.getDao(db).getConnectionSource(), new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					final ArrayList<Info> toWrite;
					final ArrayList<Info> toDelete;
					// Taken save map first, then delete map, the same order that save and delete
					// use.
					synchronized (saveBacklog) {
						toWrite = new ArrayList<Info>(saveBacklog.values());
						saveBacklog.clear();
						synchronized (deleteBacklog) {
							toDelete = new ArrayList<Info>(deleteBacklog.values());
							deleteBacklog.clear();
						}
					}
					// Cleared after the snapshot, so calls made while this batch is written queue
					// another run.
					running = false;
					for (final Info obj : toWrite) {
						if (obj instanceof UserInfo) {
							final UserInfo info = (UserInfo)obj;
						}
						writeObject(db, obj);
					}
														
					// Deletes follow the writes in the same transaction.
					deleteObjects(db, toDelete);
									
					WriteProxy.this.afterWrite(db, toWrite, toDelete);
					return true;
				}
			});
		} catch (final Exception e) {
			// Reset on failure too, so the next call can queue a run.
			running = false;
			e.printStackTrace();
		}
	}
	
	protected LocalBroadcastManager getBroadcastManager() {
		return this.manager;
	}
	
	protected DbSpool getDbSpool() {
		return this.spool;
	}
	
	/**
	 * One DAO per helper is cached; when the lookup throws, null is returned and nothing is
	 * cached, so the next call tries again.
	 */
	protected Dao<Info,Key> getDao(final DbHelper db) {
		Dao<Info,Key> dao = this.daoCache.get(db);
		if (dao == null) {
			try {
				dao = db.getDao(this.type);
				this.daoCache.put(db, dao);
			} catch (final SQLException e) {
				e.printStackTrace();
			}
		}
		return dao;
	}
	
	/**
	 * createOrUpdate inserts or updates by id.
	 */
	void writeObject(final DbHelper db, final Info obj) throws SQLException {
		this.getDao(db).createOrUpdate(obj);
	}
	
	void deleteObjects(final DbHelper db, final Collection<Info> delete) throws SQLException {
		this.getDao(db).delete(delete);
	}
	
	/**
	 * True from the moment a run is queued until that run snapshots the backlogs; executeDbTask
	 * writes it without the lock, hence volatile.
	 */
	protected volatile boolean running;
	/**
	 * At most one run is queued at a time. Further calls only add to the backlog that the queued
	 * run will drain. The run is queued outside this object's lock, which a task running on the
	 * spool may need while the spool's queue is held.
	 */
	private void clearBacklog() {
		synchronized (this) {
			if (running)
				return;
			running = true;
		}
		this.spool.enqueue(this);
	}
	
	/**
	 * A null collection is ignored and queues no run; null items are skipped.
	 */
	public WriteProxy<Info,Key> save(Iterable<Info> toSave) {
		if (toSave != null) {
			synchronized (saveBacklog) {
				synchronized (deleteBacklog) {
					for (final Info obj : toSave) {
						// A key already pending deletion is not saved, so a delete followed by a
						// save in one batch ends as a delete. Like the varargs version, this
						// loop skips null ids.
						if (obj != null && obj.getId() != null && (deleteBacklog.get(obj.getId()) == null)) {
							saveBacklog.put(obj.getId(), obj);
						}
					}
				}
			}
			this.clearBacklog();
		}
		return this;
	}
	
	public WriteProxy<Info,Key> save(Info... toSave) {
		if (toSave != null) {
			synchronized (saveBacklog) {
				synchronized (deleteBacklog) {
					for (final Info obj : toSave) {
						if (obj != null && obj.getId() != null && (deleteBacklog.get(obj.getId()) == null)) {
							saveBacklog.put(obj.getId(), obj);
						}
					}
				}
			}
			this.clearBacklog();
		}
		return this;
	}
	
	public WriteProxy<Info,Key> delete(Iterable<Info> toDelete) {
		if (toDelete != null) {
			synchronized (saveBacklog) {
				// Removing pending saves first means that a save followed by a delete of one key
				// within a batch ends as a delete.
				for (final Info i : toDelete) {
					if (i != null) {
						this.saveBacklog.remove(i.getId());
					}
				}
				synchronized (deleteBacklog) {
					for (final Info i : toDelete) {
						if (i != null) {
							this.deleteBacklog.put(i.getId(), i);
						}
					}
				}
			}
			this.clearBacklog();
		}
		return this;
	}
	
	public WriteProxy<Info,Key> delete(Info... toDelete) {
		if (toDelete != null) {
			synchronized (saveBacklog) {
				for (final Info i : toDelete) {
					if (i != null) {
						this.saveBacklog.remove(i.getId());
					}
				}
				synchronized (deleteBacklog) {
					for (final Info i : toDelete) {
						if (i != null) {
							this.deleteBacklog.put(i.getId(), i);
						}
					}
				}
			}
			this.clearBacklog();
		}
		return this;
	}
		
	public WriteProxy<Info,Key> swap(final Info item1, final Info item2) {
		if ((item1 != null) && (item2 != null)) {
			// Equal items reduce to a save. Otherwise the old key is queued for deletion and the
			// new item for saving: swapping an item with id x for one with id y deletes x and
			// writes y in the next batch.
			if (item1.equals(item2)) {
				this.save(item2);
			} else {
				synchronized (saveBacklog) {
					synchronized (deleteBacklog) {
						this.deleteBacklog.put(item1.getId(), item1);
					}
					this.saveBacklog.put(item2.getId(), item2);
				}
			}
			this.clearBacklog();
		}
		return this;
	}

	/**
	 * Called inside the write transaction, after the batch's writes and deletes.
	 */
	protected void afterWrite(final DbHelper db, final ArrayList<Info> list, final ArrayList<Info> deleted) {	
		final ArrayList<Key> savedIds = new ArrayList<Key>(list.size());
		for (final Info i : list) {
			savedIds.add(i.getId());
		}
		final ArrayList<Key> deletedIds = new ArrayList<Key>(deleted.size());
		for (final Info i : deleted) {
			deletedIds.add(i.getId());
		}

		final Intent broadcast;
		// A mixed batch broadcasts a delete for the deleted items, then an update for the saved.
		if ((deleted != null) && !deleted.isEmpty() && (list != null) && !list.isEmpty()) {
			manager.sendBroadcast(BroadcastHub.broadcastDelete(this.type, deleted));
		}
		// A batch of only deletions sends a single delete broadcast; any other case, including an
		// empty batch, sends an update with the saved list, which may be empty.
		if ((deleted != null) && !deleted.isEmpty() && ((list == null) || list.isEmpty())) {
			broadcast = BroadcastHub.broadcastDelete(this.type, deleted);
		} else {
			broadcast = BroadcastHub.broadcastUpdate(this.type, (list == null) ? (new ArrayList<Info>()) : list);
		}
		manager.sendBroadcast(broadcast);
	}

	/**
	 * Null items are ignored; others are wrapped in a list and saved, so they are queued like any
	 * save.
	 */
	@Override
	public void consume(Info info) {
		if (info != null) {
			ArrayList<Info> items = new ArrayList<Info>();
			items.add(info);
			save(items);
		}
	}
}
