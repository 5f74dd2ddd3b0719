/*
 * Write proxy for types whose ids the database assigns. Items that already have an id go through
 * the inherited keyed backlogs. Items without one cannot be a map key, so they wait in a separate
 * list. One drain moves all three backlogs into a single transaction that writes updates, then
 * creates, then deletes, and finally broadcasts.
 */
package com.evdavex.smugchat.info.db;

import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.info.obj.InfoObject;
import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public abstract class GeneratedIdProxy<Info extends InfoObject<Key>,Key> extends WriteProxy<Info,Key> {
	// objects without an id yet; the database assigns one when they are written
	private final ArrayList<Info> mCreateBacklog = new ArrayList<Info>();
	
	/**
	 * An id counts as unset when it is null or equal to defaultValue(); with ReadReceiptsProxy,
	 * whose default is 0, an id of 0 sends the item to the create list.
	 */
	private boolean alreadyHasId(Info i) {
		return !(i.getId() == null || i.getId().equals(this.defaultValue()));
	}
	
	public GeneratedIdProxy(LocalBroadcastManager broadman, DbSpool spool, Class<Info> ty) {
		super(broadman, spool, ty);
	}

	@Override
	public void executeDbTask(final DbHelper db) {
		try {
		
			final ArrayList<Info> mToWrite;
			final ArrayList<Info> mToDelete;
			// Locks are taken in the order create list, save map, delete map; running is cleared
			// while they are held, so a call arriving after the snapshot queues a fresh run.
			synchronized (mCreateBacklog) {
				synchronized (super.saveBacklog) {
					mToWrite = new ArrayList<Info>(saveBacklog.values());
					saveBacklog.clear();
					synchronized (super.deleteBacklog) {
						mToDelete = new ArrayList<Info>(deleteBacklog.values());
						deleteBacklog.clear();
					}
				}
				mToWrite.addAll(mCreateBacklog);
				mCreateBacklog.clear();
				running = false;
			}
			
			TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					for (final Info obj : mToWrite) {
						writeObject(db, obj);
					}
														
					deleteObjects(db, mToDelete);
									
					GeneratedIdProxy.this.afterWrite(db, mToWrite, mToDelete);
					return true;
				}
			});
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
		
	@Override
	public WriteProxy<Info, Key> save(Iterable<Info> toSave) {
		final ArrayList<Info> update = new ArrayList<Info>();
		for (final Info item : toSave) {
			if (this.alreadyHasId(item)) {
				update.add(item);
			} else {
				synchronized (mCreateBacklog) {
					mCreateBacklog.add(item);
				}
			}
		}
		// Called even when update is empty, because super.save still queues the run that drains
		// the create list.
		return super.save(update);
	}
	
	@Override
	public WriteProxy<Info, Key> save(Info... toSave) {
		final ArrayList<Info> update = new ArrayList<Info>();
		for (final Info item : toSave) {
			if (this.alreadyHasId(item)) {
				update.add(item);
			} else {
				synchronized (mCreateBacklog) {
					mCreateBacklog.add(item);
				}
			}
		}
		return super.save(update);
	}
	
	@Override
	public WriteProxy<Info, Key> delete(Iterable<Info> toDelete) {
		final ArrayList<Info> kill = new ArrayList<Info>();
		for (final Info item : toDelete) {
			// Items without an id are skipped, as there is no key to delete by.
			if (this.alreadyHasId(item)) {
				kill.add(item);
			}
		}
		return super.delete(kill);
	}
	@Override
	public WriteProxy<Info, Key> delete(Info... toDelete) {
		final ArrayList<Info> kill = new ArrayList<Info>();
		for (final Info item : toDelete) {
			if (this.alreadyHasId(item)) {
				kill.add(item);
			}
		}
		return super.delete(kill);
	}
	/**
	 * An item without an id cannot be deleted, so in that case only the replacement is queued: to
	 * the create list when it lacks an id, otherwise as a save. The inherited swap runs only when
	 * both items have ids.
	 */
	@Override
	public WriteProxy<Info,Key> swap(final Info item1, final Info item2) {
		synchronized(mCreateBacklog) {
			if (!this.alreadyHasId(item1)) {
				if (!this.alreadyHasId(item2)) {
					mCreateBacklog.add(item2);
				} else {
					super.save(item2);
				}
			} else {
				if (!this.alreadyHasId(item2)) {
					mCreateBacklog.add(item2);
				} else {
					super.swap(item1, item2);
				}
			}
		}
		return this;
	}
	
	/**
	 * Key value meaning no id has been assigned yet.
	 */
	abstract Key defaultValue();
}
