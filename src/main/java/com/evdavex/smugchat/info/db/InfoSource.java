/*
 * Looks up an object by string id in the local database and falls back to the subclass's
 * fetchFromApi when no row exists or a refresh is forced. The lookup can run queued on the spool,
 * directly on the caller's thread, or blocking until a value arrives. With forceUpdate a consumer
 * may be called twice: first with the stored row, then through the API path.
 */
package com.evdavex.smugchat.info.db;

import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.InfoObject;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.LinkedList;

public abstract class InfoSource<E extends InfoObject> {

	protected final Class<E> type;
	protected final DbHelper db;
	
	public InfoSource(Class<E> ty, final DbHelper database) {
		this.type = ty;
		this.db = database;
	}
	
	protected DbHelper getDb() {
		return this.db;
	}
	
	public void fetchDeferred(final String id, final DbSpool spool, final InfoConsumer<E> consumer, final boolean forceUpdate) {
		spool.enqueue(new DbSpool.DbTask() {		
			@Override
			public void executeDbTask(final DbHelper db) {
				E info = null;
				try {
					final Dao<E,String> dao = getDb().getDao(type);
					info = dao.queryForId(id);
					if (info != null) {
						consumer.consume(info);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (forceUpdate || (info == null)) {
					fetchFromApi(consumer, id);
				}
			}
		});
	}
	
	public void fetch(final InfoConsumer<E> consumer, final String id, final boolean forceUpdate) {
		E info = null;
		try {
			final Dao<E,String> dao = this.getDb().getDao(type);
			info = dao.queryForId(id);
			if (info != null) {
				consumer.consume(info);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (forceUpdate || (info == null)) {
			fetchFromApi(consumer, id);
		}
	}
	
	/**
	 * Polls every 670 ms and 670 ns until the consumer is called; an error yields null, and with
	 * forceUpdate the stored row, added first, is returned.
	 */
	public E fetch(final String id, final boolean forceUpdate) throws InterruptedException {
		final LinkedList<E> container = new LinkedList<E>();
		this.fetch(new InfoConsumer<E>() {
			@Override
			public void consume(E info) {
				container.add(info);
			}
			@Override
			public void error(String code, String message) {
				super.error(code, message);
				container.add(null);
			}
		}, id, forceUpdate);
		while (container.isEmpty()) {
			Thread.sleep(670,670);
		}
		return container.getFirst();
	}
	
	protected abstract void fetchFromApi(final InfoConsumer<E> consumer, final String id);
}
