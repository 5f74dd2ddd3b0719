/*
 * Represents a chat thread keyed by its id, mapped to the thread table by ORMLite and passed
 * between components as a Parcelable. Only id and latestViewTS are database columns; the user list
 * and latest message are held in memory and filled through addUser and setLatestMessage. Equality
 * and hashing both depend only on id.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields correspond to columns in the database.
 * 
 */
@DatabaseTable(tableName = ThreadInfo.TABLE_NAME)
public class ThreadInfo extends InfoObject<String> {

	public final static String TABLE_NAME = "thread";
	public final static String LATEST_VIEW_TS_FIELD = "latest_view_ts";

	private final LinkedList<UserInfo> users = new LinkedList<UserInfo>();

	private MessageInfo latestMessage;
	/**
	 * readOnly lets ORMLite fill this column from queries but leave it out of inserts and updates.
	 */
	@DatabaseField(columnName = LATEST_VIEW_TS_FIELD, readOnly = true)
	Long latestViewTS = 0L;

	public ThreadInfo() {
	}

	@DatabaseField(columnName = "_id", id = true, useGetSet = true)
	private String id;

	/**
	 * Reads id, latest message and view timestamp in the order writeToParcel writes them; the user
	 * list is not in the parcel and starts empty.
	 */
	public ThreadInfo(Parcel in) {
		id = in.readString();
		latestMessage = in.readParcelable(MessageInfo.class.getClassLoader());
		latestViewTS = in.readLong();
	}

	public ThreadInfo(JSONObject data) {

		try {
			if (data.has("id"))
				id = data.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeParcelable(latestMessage, flags);
		// A null timestamp is written as 0, since writeLong takes a primitive long.
		parcel.writeLong(latestViewTS == null ? 0 : latestViewTS);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public List<UserInfo> getUsers() {
		return users;
	}

	@Override
	public String getId() {
		return id;
	}

	public MessageInfo getLatestMessage() {
		return latestMessage;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLatestMessage(MessageInfo mess) {
		latestMessage = mess;
	}

	public void addUser(UserInfo user) {
		// Duplicates are skipped according to UserInfo's equals, at the cost of a linear scan of
		// the list.
		if (!users.contains(user))
			users.add(user);
	}

	@Override
	public boolean equals(Object other) {
		// A thread with a null id equals no thread, itself included.
		return other instanceof ThreadInfo && id != null && id.equals(((ThreadInfo) other).getId());
	}

	public int hashCode() {
		if (id == null)
			return 0;
		// Digit-only ids that fit in an int hash to their numeric value, e.g. "42" gives 42; other
		// ids use the string hash.
		try {
			return TextUtils.isDigitsOnly(id) ? Integer.valueOf(id) : id.hashCode();
		} catch (NumberFormatException e) {
			return id.hashCode();
		}
	}

	public static final Parcelable.Creator<ThreadInfo> CREATOR = new Parcelable.Creator<ThreadInfo>() {
		@Override
		public ThreadInfo createFromParcel(Parcel in) {
			return new ThreadInfo(in);
		}

		@Override
		public ThreadInfo[] newArray(int size) {
			return new ThreadInfo[size];
		}
	};
}
