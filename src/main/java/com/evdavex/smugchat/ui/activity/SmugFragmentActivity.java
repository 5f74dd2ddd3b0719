package com.evdavex.smugchat.ui.activity;

import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.net.SmugApiConnector;

/**
 * FragmentActivity base offering SmugApplication access, class-tagged verbose logging, a lazily
 * created API connector and a top-centred toast.
 */
public class SmugFragmentActivity extends FragmentActivity {

	private SmugApiConnector api;

	protected void LOGV(String format, Object... args) {
		// Tag is the runtime subclass's simple name, so each screen logs under its own name.
		Log.v(getClass().getSimpleName(), String.format(format, args));
	}

	public SmugApplication getSmugApplication() {
		return (SmugApplication) getApplication();
	}

	protected SmugApiConnector getApi() {
		// The first call creates the connector; later calls return the same instance.
		api = this.api != null ? this.api : new SmugApiConnector(this,
				getSmugApplication().getNetworkSpool());
		this.api = api;
		return api;
	}

	protected void showToast(final String message) {
		// Safe to call from background callbacks, since the toast is posted to the UI thread.
		SmugFragmentActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast t = Toast.makeText(SmugFragmentActivity.this,
						message, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 200);
				t.show();
			}
		});
	}
}
