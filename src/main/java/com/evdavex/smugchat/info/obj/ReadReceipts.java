/*
 * Maps one user's read receipt in one thread to a row of the read_receipts table through ORMLite
 * annotations, and passes it between Android components as a Parcelable. Every column sets
 * useGetSet, so ORMLite reaches each field through its getter and setter, and a field must keep a
 * matching accessor pair. The Parcel constructor reads back exactly what writeToParcel writes, in
 * the same order, so the two have to change together.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Read receipt of a user in a thread. Each field corresponds to a column
 * specified in the table.
 * 
 */
@DatabaseTable(tableName = ReadReceipts.TABLE_NAME)
public class ReadReceipts extends InfoObject<Integer> implements Parcelable {

	public final static String TABLE_NAME = "read_receipts";
	public final static String ID_FIELD = "_id";
	public final static String THREAD_ID = "thread_id";
	public final static String USER_ID = "user_id";
	public final static String TIMESTAMP_FIELD = "timestamp";
	public final static String ACTIVE_USER = "inactive_user";

	/**
	 * generatedId lets the database assign this key when a receipt is inserted.
	 */
	@DatabaseField(columnName = ID_FIELD, canBeNull = false, generatedId = true, useGetSet = true)
	private Integer id = 0;

	@DatabaseField(columnName = THREAD_ID, canBeNull = true, useGetSet = true)
	private String threadId;

	@DatabaseField(columnName = USER_ID, useGetSet = true)
	private String userId;

	@DatabaseField(columnName = TIMESTAMP_FIELD, useGetSet = true)
	private Long timeStamp;

	// whether this object is from inactive user
	@DatabaseField(columnName = ACTIVE_USER, defaultValue = "0", useGetSet = true)
	private boolean inactiveUser;

	public ReadReceipts() {
	}

	/**
	 * Reads id, thread id, user id and timestamp in the order writeToParcel writes them; the
	 * inactive-user flag is not in the parcel, so it stays false after unparcelling.
	 */
	public ReadReceipts(Parcel in) {
		id = in.readInt();
		threadId = in.readString();
		userId = in.readString();
		timeStamp = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		parcel.writeInt(id);
		parcel.writeString(threadId);
		parcel.writeString(userId);
		parcel.writeLong(timeStamp);
	}

	/**
	 * Returns the identifier of this info object.
	 */
	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer ids) {
		id = ids;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String id) {
		threadId = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Long time_stamp) {
		timeStamp = time_stamp;
	}

	public void setInactiveUser(boolean active) {
		inactiveUser = active;
	}

	public boolean getInactiveUser() {
		return inactiveUser;
	}

	/**
	 * Android uses this CREATOR to rebuild receipts and arrays of them, handing each Parcel to the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<ReadReceipts> CREATOR = new Parcelable.Creator<ReadReceipts>() {
		/**
		 * Create info object from a parcel.
		 */
		@Override
		public ReadReceipts createFromParcel(Parcel in) {
			return new ReadReceipts(in);
		}

		@Override
		public ReadReceipts[] newArray(int size) {
			return new ReadReceipts[size];
		}
	};
}
