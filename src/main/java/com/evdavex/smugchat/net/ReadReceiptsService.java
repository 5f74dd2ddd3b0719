/*
 * Schedules and runs read receipt refreshes for a message thread. updateReadReceipts(Context,
 * String) sets an alarm that starts this service about one second later; onHandleIntent then asks
 * the API for the thread's receipts, and ReadReceiptsConsumer decides on the database queue
 * whether each receipt is saved.
 */
package com.evdavex.smugchat.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ReadReceipts;
import com.evdavex.smugchat.mailman.SmugIntentService;

import java.sql.SQLException;
import java.util.List;

public class ReadReceiptsService extends SmugIntentService {
	public static final class Actions {
		public static final String Update = "ReadReceipts.update";
	}

	public static final class Arguments {
		public static final String ThreadId = "ThreadId.String";
	}

	/**
	 * Base request code; per-thread codes add the thread id's hash so each thread gets its own
	 * pending intent.
	 */
	private static final int PENDING_READ_RECEIPTS_UPDATE = 10001;

	public ReadReceiptsService() {
		super("ReadReceiptsService");
	}

	/**
	 * Saves a receipt when no receipt exists yet for its thread and user, or when the thread's
	 * newest message is later than the stored receipt, the stored user is not inactive and the
	 * timestamp has changed.
	 */
	static final class ReadReceiptsConsumer extends
	InfoConsumer<ReadReceipts> {
		final DbSpool db;

		public ReadReceiptsConsumer(DbSpool database) {
			db = database;
		}

		@Override
		public void consume(final ReadReceipts rr) {
			SmugApplication app = SmugApplication.getInstance();
			// The check and the save run together as one task on the database queue, not on the
			// calling thread.
			app.getDbSpool().enqueue(new DbSpool.DbTask() {
				@Override
				public void executeDbTask(final DbHelper dbo) {
					try {
						List<ReadReceipts> receipts = dbo.getReadReceiptsDao()
								.query(dbo.getReadReceiptsDao()
										.queryBuilder().where()
										.eq("thread_id", rr
												.getThreadId()).and()
												.eq("user_id", rr.getUserId())
												.prepare());
						if (receipts == null || receipts.size() == 0) {

							db.getReceiptWriter().save(new ReadReceipts[] { rr });
						} else {
				
							// Newest message of the thread, by sent_ts descending with a limit of
							// 1.
							List<MessageInfo> mi = dbo.getMessageDao()
									.query(dbo.getMessageDao()
											.queryBuilder()
											.orderBy("sent_ts",
													false)
													.limit((long) 1).where()
													.eq("thread_id",
															rr.getThreadId())
															.prepare());
							ReadReceipts rrexists = receipts.get(0);

							// With no messages in the thread the newer-message test is skipped and
							// only the inactive and timestamp checks remain.
							if (mi.size() == 0
									|| mi.get(0).getSentTs() > rrexists.getTimeStamp()) {
								if (!rrexists.getInactiveUser() && !rrexists.getTimeStamp().equals(rr.getTimeStamp())) {

									db.getReceiptWriter().save(new ReadReceipts[] { rr });
								}
							}
						}
					} catch (SQLException sex) {
					}
				}
			});
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = intent.getAction();
		if (Actions.Update.equals(action)) {
			updateReadReceipts(intent.getStringExtra(Arguments.ThreadId));
		}
	}

	void updateReadReceipts(String threadId) {
		getApi().getReadReceipts(
				threadId,
				new ReadReceiptsConsumer(getSmugApplication().getDbSpool()));
	}

	/**
	 * Scheduling through AlarmManager with the same pending intent replaces an earlier alarm, so
	 * calls for one thread within the second coalesce into one refresh.
	 */
	public static void updateReadReceipts(Context context, String threadId) {
		Intent service = new Intent(context, ReadReceiptsService.class);
		service.setAction(Actions.Update);
		// An empty thread id is not attached, so the service then calls the API with a null id.
		if (!TextUtils.isEmpty(threadId))
			service.putExtra(Arguments.ThreadId, threadId);

		// FLAG_UPDATE_CURRENT keeps one pending intent per request code but refreshes its extras;
		// an empty thread id hashes to 0, giving 10001, the same code as null.
		PendingIntent pending = PendingIntent.getService(context,
				threadId == null ? PENDING_READ_RECEIPTS_UPDATE
						: PENDING_READ_RECEIPTS_UPDATE + threadId.hashCode(),
						service, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pending != null) {
			AlarmManager alarms = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME does not wake a sleeping device, so the refresh may run later than
			// one second.
			alarms.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + 1000L, pending);
		}

	}
}
