/*
 * Shows the participants of one chat thread, passed in as the "Thread.info" extra. onCreate adds
 * ParticipantsFragment, which calls queryThreadUsers. That method loads the users on the database
 * spool, sets the action bar count and hands the list back to the fragment. The list leaves out
 * the signed-in user and anyone whose read receipt marks them inactive in the thread. Tapping a
 * participant opens UserDetailsActivity with the user under USER_INFO.
 */
package com.evdavex.smugchat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.ReadReceipts;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.evdavex.smugchat.ui.frag.ParticipantsFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ParticipantsActivity extends SmugActionbarActivity implements ParticipantsFragment.ParticipantsListener {
	public static final String USER_INFO = "User.info";

	/**
	 * Bundle key for the thread; onCreate still reads the thread from the intent, not from the
	 * saved bundle.
	 */
	static final String SAVE_THREAD = "Save.Thread";

	private ThreadInfo threadInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.participants);

		threadInfo = getThreadInfo();

		// When savedInstanceState is present the fragment manager restores the fragment itself, so
		// adding one here would duplicate it.
		if (threadInfo != null && savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.participants_fragment, new ParticipantsFragment())
					.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		// The Up button simply finishes this screen.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(SAVE_THREAD, threadInfo);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void openUserDetails(UserInfo info) {
		Intent intent = new Intent(this, UserDetailsActivity.class);
		intent.putExtra(USER_INFO, info);
		startActivity(intent);
	}
	
	private void setActionbarTitle(final List<UserInfo> participants){
		// Called from the database task, so the title change is posted to the UI thread.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Singular only for exactly one; for example 1 gives "1 " plus PARTICIPANT, while
				// 0 or 3 use PARTICIPANTS.
				if (participants.size() == 1){
					getSupportActionBar().setTitle(participants.size() + " " + getString(R.string.PARTICIPANT));
				
				}else{
					getSupportActionBar().setTitle(participants.size() + " " + getString(R.string.PARTICIPANTS));	
				}

			}});
		
	}

	
	private ThreadInfo getThreadInfo() {
		Intent intent = getIntent();
		if (intent.hasExtra("Thread.info"))
			return ((ThreadInfo) intent
					.getParcelableExtra("Thread.info"));
		return null;
	}

	@Override
	public void queryThreadUsers(final ParticipantsFragment frag,
			final ThreadInfo thread) {
		// The queued task holds the fragment weakly, so it does not keep it alive; if it was
		// collected, the query is skipped.
		final WeakReference<ParticipantsFragment> fragReference = new WeakReference<>(
				frag);

		getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
			@Override
			public void executeDbTask(DbHelper db) {
				ParticipantsFragment frag = fragReference.get();
				if (frag != null) {
					List<UserInfo> users = getThreadUsers(db, thread);
					
					// A failed query leaves the title unchanged, but the fragment still receives
					// the null list.
					if (users != null) {
						setActionbarTitle(users);
					}
					
					frag.setThreadUsers(users);
				}
			}
		});
	}

	/**
	 * Returns null when the thread has no id or a query throws.
	 */
	List<UserInfo> getThreadUsers(DbHelper db, ThreadInfo threadInfo) {
		String threadId = threadInfo.getId();
		if (threadId != null) {
			try {
				List<ReadReceipts> receipts = db.getReadReceiptsDao().query(
						db.getReadReceiptsDao()
								.queryBuilder()
								.where()
								.eq("thread_id", threadId)
								.prepare());
				// Collects ids of users whose read receipt for this thread flags them inactive;
				// these are excluded below.
				ArrayList<String> usersInactiveList = new ArrayList<String>();
				for(ReadReceipts rr : receipts){
					if(rr.getInactiveUser()){
						usersInactiveList.add(rr.getUserId());
					}
				}
				// The join keeps only users linked to this thread by ThreadUser rows; distinct
				// collapses a user linked more than once.
				QueryBuilder<ThreadUser, Integer> joinedStatement = db.getThreadUserDao().queryBuilder();
				joinedStatement.where().eq("thread_id", threadInfo);
				Dao<UserInfo, String> userDao = db.getUserDao();
				return userDao.query(userDao.queryBuilder().join(joinedStatement).distinct()
						.where().ne("_id", getSmugApplication().getSmugUser().getSelfInfo().getId())
						.and().notIn("_id", usersInactiveList).prepare());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
