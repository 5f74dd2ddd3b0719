/*
 * Reads a server's forced-update settings from JSON into an id plus title and message text, and
 * writes the three strings to a Parcel in that order. The id holds the android_force_update value.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Force update version, title and message sent by the server.
 * 
 */
public class UpgradeInfo extends InfoObject<String> {

	private String id;
	private String upgradeTitle;
	private String upgradeMessage;

	public UpgradeInfo(JSONObject jsonObject) {
		// Keys absent from the object leave their field null; a JSONException only prints the
		// stack trace.
		try {
			if (jsonObject.has("android_force_update"))
				id = jsonObject.getString("android_force_update");

			if (jsonObject.has("android_force_update_title"))
				upgradeTitle = jsonObject.getString("android_force_update_title");

			if (jsonObject.has("android_force_update_message"))
				upgradeMessage = jsonObject.getString("android_force_update_message");

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(upgradeTitle);
		parcel.writeString(upgradeMessage);
	}

	public String getUpgradeTitle() {
		return upgradeTitle;
	}

	public String getUpgradeMessage() {
		return upgradeMessage;
	}

}
