/*
 * Base for loaders that read through DbSpool, the same queue that writes go through, instead of
 * touching the database from the loader thread. loadInBackground queues a task and blocks until
 * the spool has run it. The other overrides keep one cached result, deliver it again on start, and
 * pass any result that is no longer held to releaseData. Subclasses supply loadFromDb, and
 * releaseData when their results hold resources.
 */
package com.evdavex.smugchat.info.provider;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;

import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads its data in a task on the DbSpool, so a load sees every write queued before it, and waits
 * in the background for that task. Data replaced by a newer load, cancelled or reset is handed to
 * releaseData.
 */
abstract class DbSpoolLoader<D> extends AsyncTaskLoader<D> {
	private final DbSpool spool;
	private D data;

	DbSpoolLoader(Context ctx, DbSpool spool) {
		super(ctx);
		this.spool = spool;
	}

	abstract D loadFromDb(DbHelper db) throws SQLException;

	/**
	 * Nothing to free by default.
	 */
	void releaseData(D old) {
	}

	@Override
	public D loadInBackground() {
		// Carries the result from the spool task to this thread; countDown in finally makes it
		// visible before await returns.
		final AtomicReference<D> result = new AtomicReference<D>();
		final CountDownLatch done = new CountDownLatch(1);
		spool.enqueue(new DbSpool.DbTask() {
			@Override
			public void executeDbTask(DbHelper db) {
				try {
					result.set(loadFromDb(db));
				} catch (SQLException e) {
					// On failure the result stays null, and the loader delivers null.
					e.printStackTrace();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// An interrupt ends the wait early; the flag is restored and whatever result is there,
			// possibly null, is returned.
			Thread.currentThread().interrupt();
		}
		return result.get();
	}

	@Override
	public void deliverResult(D newData) {
		// After a reset nothing takes results, so a late one is released at once.
		if (isReset()) {
			if (newData != null) {
				releaseData(newData);
			}
			return;
		}
		D old = data;
		data = newData;
		if (isStarted()) {
			super.deliverResult(newData);
		}
		// Releasing only a different object keeps a result delivered twice, as onStartLoading
		// does, from being released while in use.
		if (old != null && old != newData) {
			releaseData(old);
		}
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}
		// Loads again when content changed while stopped or when nothing is cached yet.
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(D canceled) {
		// A cancelled result that is the cached one is still in use and is kept.
		if (canceled != null && canceled != data) {
			releaseData(canceled);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (data != null) {
			releaseData(data);
			data = null;
		}
	}
}
