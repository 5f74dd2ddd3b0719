/*
 * Base for plain Activity screens. It provides access to SmugApplication, verbose logging tagged
 * with the concrete class name, a lazily created API connector and a top-centred toast.
 */
package com.evdavex.smugchat.ui.activity;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.net.SmugApiConnector;

public class SmugActivity extends Activity {

	private SmugApiConnector apiConnector;

	protected final void LOGV(String format, Object... args) {
		// The message is built with String.format, so args must match the format's placeholders.
		Log.v(getClass().getSimpleName(), String.format(format, args));
	}

	protected SmugApplication getSmugApplication() {
		return (SmugApplication) getApplication();
	}

	protected SmugApiConnector getApiConnector() {
		// Created on first use and reused afterwards.
		apiConnector = apiConnector != null ? apiConnector
				: new SmugApiConnector(this, getSmugApplication()
						.getNetworkSpool());
		return apiConnector;
	}

	protected void showToast(final String message) {
		// Posted through runOnUiThread so it can be called from any thread.
		SmugActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast t = Toast.makeText(SmugActivity.this,
						message, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 200);
				t.show();
			}
		});
	}
}
