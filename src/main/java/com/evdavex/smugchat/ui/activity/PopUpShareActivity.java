/*
 * Pop-up screen for sharing. It inflates the pop_up_share layout, resumes the user session and
 * only logs the result. It keeps the newest intent as the activity intent, both on launch and on
 * later deliveries.
 */
package com.evdavex.smugchat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.UserInfo;

public class PopUpShareActivity extends SmugFragmentActivity {

	/**
	 * Same key strings as PopUpActivity.Argument, but without a media list key.
	 */
	public static final class Argument {
		/**
		 * The user associated with the message
		 */
		public static final String UserInfo = "Arg.UserInfo";

		/**
		 * The actual text message
		 */
		public static final String MessageInfo = "Arg.MessageInfo";

		/**
		 * The originating thread of the associated message
		 */
		public static final String ThreadInfo = "Arg.ThreadInfo";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_up_share);
		getSmugApplication().getSmugUser().resumeSession(this,
				new InfoConsumer<UserInfo>() {

					@Override
					public void consume(UserInfo info) {
						Log.d("Pop Up Session", "Session resuming");
					}

					@Override
					public void error(String message, String code) {
						super.error(message, code);
					}
				});
		if (getIntent() != null) {
			// Routing through onNewIntent makes the launch intent follow the same path as later
			// ones.
			onNewIntent(getIntent());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// After this, getIntent returns the most recent intent.
		setIntent(intent);
	}
}
