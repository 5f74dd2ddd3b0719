/*
 * Fetches per-country point values through the API and stores them in the application, but only
 * while the application reports no contact hash values. getCountryPoints starts the service,
 * onHandleIntent calls getPointByCountry, and the API callback saves the returned map and then
 * sends a local Broadcast.ValuesUpdated broadcast so registered receivers can reload.
 */
package com.evdavex.smugchat.net;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.mailman.SmugIntentService;

import java.util.HashMap;

public class GetInviteCountryPointsService extends SmugIntentService {

	public static interface Broadcast {
		public static final String ValuesUpdated = "GetInvitecountryPointsService.pointsUpdated";
	}

	public GetInviteCountryPointsService() {
		super("GetInviteCountryPointsService");
	}

	public static void getCountryPoints(Context ctx) {
		ctx.startService(new Intent(ctx, GetInviteCountryPointsService.class));
	}

	public void getPointByCountry() {
		final SmugApplication app = getSmugApplication();
		// When values are already present no request is made, so later starts of the service do
		// nothing.
		if (!app.hasContactHashValues()) {
			getApi().getPointByCountry(new SmugApiConnector.PointsHandler() {

				@Override
				public void handlePoints(String points, String totalPoints) {
					// Do Nothing
				}

				@Override
				public void handleGivenPoints(String points,
						Boolean limitExceed) {

				}

				@Override
				public void handleCountryUser(HashMap<String, String> hashList,
						Boolean success) {
					// A failed callback stores nothing and sends no broadcast, so receivers keep
					// whatever they had.
					if (success == true) {
						app.addContactValues(hashList);
						LocalBroadcastManager.getInstance(app).sendBroadcast(
								new Intent(Broadcast.ValuesUpdated));
					}

				}
			});
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		getPointByCountry();
	}

}
