/*
 * Links one stored user to a row of the contacts table through ORMLite, and carries the
 * last-update time and the user between components as a Parcelable. The Parcel constructor reads
 * back the last-update value and then the user, in the order writeToParcel writes them.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "contacts")
public class ContactInfo extends InfoObject<Integer> {

	// column names
	public static final String USER_FIELD = "user_id";
	public static final String UPDATE_FIELD = "last_update";

	public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
		@Override
		public ContactInfo createFromParcel(Parcel source) {
			return new ContactInfo(source);
		}

		@Override
		public ContactInfo[] newArray(int size) {
			return new ContactInfo[size];
		}
	};

	@DatabaseField(columnName = "_id", generatedId = true)
	public Integer id;

	/**
	 * foreign stores only the user's id in user_id, foreignAutoRefresh makes ORMLite load the
	 * whole UserInfo when a contact is queried, and unique allows one contact row per user.
	 */
	@DatabaseField(canBeNull=false, columnName = USER_FIELD, foreign = true, useGetSet=true, foreignAutoRefresh=true, unique=true)
	UserInfo user;

	/**
	 * readOnly lets ORMLite read last_update from query results but leaves it out of inserts and
	 * updates.
	 */
	@DatabaseField(columnName = UPDATE_FIELD, readOnly = true)
	Long lastUpdate;

	public ContactInfo() {

	}
	
	public ContactInfo(UserInfo user) {
		this.user = user;
	}

	public ContactInfo(Parcel source) {
		lastUpdate = (Long) source.readValue(Long.class.getClassLoader());
		user = source.readParcelable(UserInfo.class.getClassLoader());
	}

	public UserInfo getUser() {
		return user;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

	@Override
	public Integer getId() {
		return this.id;
	}

	public long getLastUpdate() {
		// A null lastUpdate, as after a Parcel carrying no value, reads as 0.
		return lastUpdate == null ? 0L : lastUpdate;
	}
	public void setLastUpdate(long value) {
		this.lastUpdate= value;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(lastUpdate);
		dest.writeParcelable(user, 0);
	}
}
