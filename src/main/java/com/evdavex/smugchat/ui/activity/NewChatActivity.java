/*
 * Lets the user pick contacts for a new chat, opens a thread with them through the API, and passes
 * any images, video or text shared into the launching intent on to the thread screen. onCreate
 * records the shared content in imageUris, type and extraText. selectUsers reads those fields once
 * the server returns the thread, saves the thread and its user links to the database, then starts
 * ThreadActivity. fetchContacts fills the contacts list from the local user table on the database
 * spool and leaves out the signed-in user.
 */
package com.evdavex.smugchat.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugUser;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.frag.ContactsFragment;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;

public class NewChatActivity extends SmugActionbarActivity implements ContactsFragment.ContactListener {

	/**
	 * URIs of the images or videos to potentially send
	 * */
	private ArrayList<Uri> imageUris;
	/**
	 * Shared text from the "incomingtext" extra, or the empty string when no text was shared.
	 */
	String extraText;
	/**
	 * Intent extra key the shared content arrived under, reused as the key on the ThreadActivity
	 * intent; empty when nothing was shared.
	 */
	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_chat_act);
		getSupportActionBar().setTitle(getString(R.string.NEW_CHAT));

		// Matches API levels 14 and 15 exactly; other versions skip the native action bar setup.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			initActionbarICS();
		}

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.contacts_fragment, new ContactsFragment()).commit();

		// Defaults are set before reading the intent, so a launch with no shared extras leaves
		// empty values rather than nulls.
		imageUris = new ArrayList<Uri>();
		type = "";
		extraText = "";

		if (getIntent().hasExtra("incomingimage")
				|| getIntent().hasExtra("incomingvideo")
				|| getIntent().hasExtra("incomingtext")) {
			// Checks run in order: images beat text and text beats video, so an intent with both
			// "incomingimage" and "incomingtext" forwards only the images.
			if (getIntent().hasExtra("incomingimage")) {
				// May yield null if the extra is not a parcelable list; selectUsers checks for
				// null before using it.
				imageUris = getIntent().getParcelableArrayListExtra(
						"incomingimage");
				type = "incomingimage";
			} else if (getIntent().hasExtra("incomingtext")) {
				type = "incomingtext";
				extraText = getIntent().getStringExtra("incomingtext");
			} else {
				imageUris = getIntent().getParcelableArrayListExtra(
						"incomingvideo");
				type = "incomingvideo";
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void initActionbarICS() {
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	public SmugUser getSmugUser() {
		return getSmugApplication().getSmugUser();
	}

	/**
	 * The user has interacted with a list and wants to open a thread with
	 * {@code userInfo}
	 *
	 * @param userInfo
	 *            The users to open a thread with
	 */
	@Override
	public void selectUsers(final UserInfo... userInfo) {
		SmugApiConnector api = new SmugApiConnector(this,
				getSmugApplication().getNetworkSpool());
		api.openThread(new InfoConsumer<ThreadInfo>() {
			@Override
			public void consume(final ThreadInfo info) {
				// The thread row is saved on this callback before ThreadActivity starts.
				getSmugApplication().getDbSpool().getThreadWriter()
						.save(info);
				// ThreadUser links are written on the thread pool and not awaited, so
				// ThreadActivity can start before every link is saved.
				getSmugApplication().getThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						for (UserInfo user : userInfo) {
							getSmugApplication().getDbSpool()
									.getThreadUserWriter()
									.save(new ThreadUser(info, user));
						}
					}
				});
				Intent intent = new Intent(NewChatActivity.this,
						ThreadActivity.class);
				// Media takes priority: text is forwarded only when there are no URIs, and both go
				// under the original share key held in type.
				if (imageUris != null && imageUris.size() > 0) {
					intent.putExtra(type, imageUris);
				} else if (extraText != null && !extraText.equals("")) {
					intent.putExtra(type, extraText);
				}
				intent.putExtra("Thread.info", info);
				NewChatActivity.this.startActivity(intent);
			}

			@Override
			public void error(String code, String message) {
				super.error(code, message);
				// The toast is posted through runOnUiThread, so it shows whichever thread calls
				// error.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(NewChatActivity.this,
								R.string.OPEN_THREAD_FAIL, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}, userInfo);
	}

	@Override
	public void fetchFoundContacts(SmugApiConnector.FoundContactConsumer consumer) {

	}

	@Override
	public void fetchContacts(final InfoConsumer<UserInfo> consumer) {
		getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
			@Override
			public void executeDbTask(DbHelper db) {
				UserInfo self = getSmugApplication().getSmugUser().getSelfInfo();
				try {
					PreparedQuery<UserInfo> pq = db.getUserDao().queryBuilder()
							.where().ne("_id", self.getId()).prepare();
					for (UserInfo info : db.getUserDao().query(pq)) {
						if (info != null) {
							// Hashes are blanked on each loaded object before it reaches the
							// consumer; this method does not write them back.
							info.setEmailHash("");
							info.setPhoneHash("");
							consumer.consume(info);
						}
					}
				} catch (SQLException e) {
					// On a query failure only the stack trace is printed, and the consumer gets no
					// error callback.
					e.printStackTrace();
				}
			}
		});
	}
}
