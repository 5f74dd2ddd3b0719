/*
 * Supplies users by id, fetching misses from the API and storing each fetched user through the
 * spool's shared user writer.
 */
package com.evdavex.smugchat.info.db;

import android.util.Log;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.net.SmugApiConnector;

public class UserSource extends InfoSource<UserInfo> {

	private final SmugApiConnector api;
	public UserSource(SmugApiConnector api, final DbHelper database) {
		super(UserInfo.class, database);
		this.api = api;
	}

	@Override
	protected void fetchFromApi(final InfoConsumer<UserInfo> consumer, final String id) {
		this.api.getUserInfo(id, new InfoConsumer<UserInfo>() {
			
			@Override
			public void consume(UserInfo info) {
				// The save is only queued, so the caller's consumer can run before the row is
				// written.
				save(info);
				consumer.consume(info);
			}
			
			@Override
			public void error(String code, String message) {
				// Errors reach both the inherited handler and the caller's consumer.
				super.error(code, message);
				consumer.error(code, message);
			}
		});
	}
	
	private void save(final UserInfo user) {
		Log.v("UserSource", "Saving user "+user.getDisplayName());
		SmugApplication.getInstance().getDbSpool().getUserWriter().save(user);
	}
}
