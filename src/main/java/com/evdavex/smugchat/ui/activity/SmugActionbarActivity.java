/*
 * Base for action-bar screens. It provides the SmugApplication, a lazily created API connector, a
 * top-centred toast and two ways to show dialogs. While the screen is resumed, a local
 * "Dialog.broadcast" opens an alert from its "Dialog.title" and "Dialog.message" extras. The
 * receiver is registered in onResume and unregistered in onPause, and any open broadcast dialog is
 * dismissed in onStop. showAlertDialogFromURL fetches a JSON object through the network spool and
 * builds a dialog from its fields.
 */
package com.evdavex.smugchat.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.net.NetworkSpool;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

public class SmugActionbarActivity extends ActionBarActivity {

	private SmugApiConnector api;

	protected AlertDialog mPopupDialog;
	/**
	 * Created once, then registered again on every resume.
	 */
	BroadcastReceiver mPopupReceiver;

	protected void LOGV(String format, Object... args) {
	}
	
	protected void LOGE(String format, Object... args) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPopupReceiver == null) {
			// The receiver holds the activity weakly, so a pending broadcast cannot keep it alive.
			final WeakReference<SmugActionbarActivity> parentRef = new WeakReference<SmugActionbarActivity>(
					this);

			mPopupReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent i) {
					final SmugActionbarActivity parentAct = parentRef.get();

					if (parentAct != null) {
						// Each broadcast replaces mPopupDialog, so only the latest dialog is
						// dismissed in onStop.
						parentAct.mPopupDialog = new AlertDialog.Builder(parentAct)
								.setTitle(
										i.getStringExtra("Dialog.title"))
								.setMessage(
										i.getStringExtra("Dialog.message"))
								.show();
					}
				}
			};
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mPopupReceiver,
				new IntentFilter("Dialog.broadcast"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPopupReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mPopupDialog != null) {
			mPopupDialog.dismiss();
			mPopupDialog = null;
		}
	}

	public SmugApplication getSmugApplication() {
		return (SmugApplication) getApplication();
	}

	/**
	 * The first call creates the connector; later calls return the same instance.
	 */
	protected SmugApiConnector getApi() {
		api = this.api != null ? this.api : new SmugApiConnector(this,
				getSmugApplication().getNetworkSpool());
		this.api = api;
		return api;
	}

	public void showToast(final String message) {
		SmugActionbarActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast t = Toast.makeText(SmugActionbarActivity.this,
						message, Toast.LENGTH_SHORT);
				// Shown at the top centre, offset 200 pixels down.
				t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 200);
				t.show();
			}
		});
	}

	protected void showAlertDialogFromURL(String url) {
		NetworkSpool spool = SmugApplication.getInstance().getNetworkSpool();

		try {
			spool.createTask(new URL(url), new NetworkSpool.NetworkHandler() {
				@Override
				public void consume(long streamSize, BufferedInputStream is) {

					try {
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								SmugActionbarActivity.this);

						// Reads "button", "title" and "body" strings from a top-level object, each
						// empty if absent; the "id" value is skipped.
						JsonReader t = new JsonReader(new InputStreamReader(is));
						String id;
						String button = "";
						String title = "";
						String body = "";
						t.beginObject();
						while (t.hasNext()) {
							id = t.nextName();
							if (id.equals("button")) {
								button = t.nextString();
							}
							if (id.equals("title")) {
								title = t.nextString();
							}
							if (id.equals("body")) {
								body = t.nextString();
							}
							if (id.equals("id")) {
								t.skipValue();
							}
						}
						t.endObject();
						
						// Clicking the button closes the dialog, as AlertDialog buttons do by
						// default.
						builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int id) {
								
							}
						});
						builder.setTitle(title);
						builder.setMessage(body);
						// consume may run off the main thread, so showing the dialog is posted to
						// the UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								builder.create().show();		
							}
						});
					} catch (Exception e) {
						// Any read or parse failure is logged and no dialog appears.
						e.printStackTrace();
						Log.d("SmugActionbarActivity.showAlertDialogFromURL()", "Error: " + e.getMessage());
					}
				}

				@Override
				public void error() {
				}
			}).enqueue(this);
		} catch (Exception e) {
			// A malformed URL is caught here and no task is queued.
			e.printStackTrace();
		}
	}
}
