/*
 * Shows a contacts list for choosing users to add to an existing chat thread, which arrives in the
 * launching intent as a parcelable under "Thread.info". As the ContactListener, it supplies
 * contacts from the local user table through fetchContacts and receives the choices through
 * selectUsers. selectUsers asks the API to add the users, then saves the thread, the users and the
 * thread-user rows, resets each new participant's read receipt, shows a toast and closes.
 */
package com.evdavex.smugchat.ui.activity;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugUser;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.ReadReceipts;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.frag.ContactsFragment;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddParticipantsActivity extends SmugActionbarActivity implements ContactsFragment.ContactListener {

	private static final String CURRENT_PARTICIPANTS = "Current.Participants";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_participants);
		getSupportActionBar().setTitle(getString(R.string.CONTACTS));

		// On API 14 and 15 the framework action bar is configured directly, and every other
		// version uses the support action bar.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			initActionbarICS();
		} else {
			initActionbar();
		}

		getSupportFragmentManager().beginTransaction().add(R.id.add_participants, new ContactsFragment()).commit();
	}

	private void initActionbar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@TargetApi(14)
	private void initActionbarICS() {
		// getActionBar can return null, in which case the up button is not set.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	public SmugUser getSmugUser() {
		return getSmugApplication().getSmugUser();
	}

	@Override
	public void selectUsers(final UserInfo... userInfo) {
		SmugApiConnector api = new SmugApiConnector(this, getSmugApplication().getNetworkSpool());
		final ThreadInfo threadInfo = getIntent().getParcelableExtra("Thread.info");
		// Without a thread in the intent, no request is sent and the activity stays open.
		if (threadInfo != null) {
			api.addUsersToThread(userInfo, threadInfo, new InfoConsumer<ThreadInfo>() {
				@Override
				public void consume(final ThreadInfo info) {
					// The thread from the intent is saved here, while the join rows below use the
					// info returned by the API.
					getSmugApplication().getDbSpool().getThreadWriter().save(threadInfo);
					getSmugApplication().getDbSpool().getUserWriter().save(userInfo);

					for (UserInfo user : userInfo) {
						Log.d("User added to thread " + threadInfo.getId(), user.getDisplayName());
						getSmugApplication().getDbSpool().getThreadUserWriter().save(new ThreadUser(info, user));

						final UserInfo uu = user;
						getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
							@Override
							public void executeDbTask(DbHelper db) {
								// Insert a read receipt for the new participant, or reset the existing one
								List<ReadReceipts> receipts = new ArrayList<ReadReceipts>();
								try {
								    receipts = db.getReadReceiptsDao().query(db.getReadReceiptsDao().
								    		queryBuilder().where().eq("thread_id", threadInfo.getId()).
													and().eq("user_id", uu.getId()).prepare());
								} catch (SQLException e) {
								}
								
								// With no receipt row yet, one is inserted with timestamp 0 and
								// inactive_user 0; otherwise the existing row is reset to those
								// same values. A failed query leaves the list empty and so takes
								// the insert path.
								if (receipts.size() == 0) {
									ContentValues vals = new ContentValues();
									vals.put("user_id", uu.getId());				
									vals.put("thread_id", threadInfo.getId());
									vals.put("timestamp", 0);
									vals.put("inactive_user", 0);
									if (db.getWritableDatabase() != null)
										db.getWritableDatabase().insert("read_receipts", null, vals);
								} else {
									ContentValues vals = new ContentValues();
									vals.put("user_id", uu.getId());				
									vals.put("thread_id", threadInfo.getId());
									vals.put("timestamp", 0);
									vals.put("inactive_user", 0);
									String[] whereArgs = new String[] {threadInfo.getId(), uu.getId()};
									if (db.getWritableDatabase() != null)
										db.getWritableDatabase().update("read_receipts", vals, "thread_id = ? AND user_id = ?", whereArgs);
								}
							}
						});
					}

					// The toast goes through runOnUiThread because this callback may not be on the
					// UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast(getString(R.string.PARTICIPANTS_ADDED));
						}
					});

					finish();
				}
			});
		}
	}

	@Override
	public void fetchContacts(final InfoConsumer<UserInfo> consumer) {
		final ArrayList<UserInfo> currentParticipants = getIntent().getParcelableArrayListExtra(CURRENT_PARTICIPANTS);

		getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
			@Override
			public void executeDbTask(DbHelper db) {
				try {
					UserInfo self = getSmugApplication().getSmugUser().getSelfInfo();
					// Every stored user except the signed-in one is read, matching on _id.
					PreparedQuery<UserInfo> pq = db.getUserDao().queryBuilder().where().ne("_id", self.getId()).prepare();
					for (UserInfo info : db.getUserDao().query(pq)) {
						// Do not add users in currentParticipants
						if (info != null) {
							// Both hashes are blanked on each returned object before it reaches
							// the consumer.
							info.setEmailHash("");
							info.setPhoneHash("");

							if (currentParticipants != null) {
								// Matching against current participants depends on
								// UserInfo.equals.
								if (!currentParticipants.contains(info)) {
									consumer.consume(info);
								}
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void fetchFoundContacts(SmugApiConnector.FoundContactConsumer consumer) {
		//This should not be used in Add Participants Activity.
	}
}
