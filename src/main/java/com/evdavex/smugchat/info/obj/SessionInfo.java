package com.evdavex.smugchat.info.obj;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the information of current session. Current session is contains
 * information of current activated user.
 * 
 */
public class SessionInfo extends InfoObject<String> {

	private String id;
	private String userId;

	/**
	 * Reads id and then userId, the order writeToParcel writes them.
	 */
	public SessionInfo(Parcel in) {
		this.id = in.readString();
		this.userId = in.readString();
	}

	/**
	 * Missing keys leave the field null; a JSONException is printed rather than thrown.
	 */
	public SessionInfo(JSONObject info) {

		try {
			if (info.has("id"))
				id = info.getString("id");

			if (info.has("user_id"))
				userId = info.getString("user_id");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(userId);
	}

	/**
	 * Returns the identifier of this info object.
	 */
	@Override
	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public void setId(String newId) {
		id = newId;
	}

	public void setUserId(String newUserId) {
		userId = newUserId;
	}

}
