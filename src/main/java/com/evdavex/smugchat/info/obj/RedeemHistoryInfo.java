/*
 * Holds one entry of a redeem history as ten strings set once through a constructor, and passes it
 * between Android components as a Parcelable. There are no setters, so changing an entry means
 * building a new one. writeToParcel and the Parcel constructor handle the ten fields in one fixed
 * order, and each must follow the other when a field is added.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

public class RedeemHistoryInfo extends InfoObject<String> {

	private String id;
	private String type;
	private String name;
	private String image;
	private String points;
	private String date;
	private String code;
	private String value;
	private String description;
	private String transaction;

	/**
	 * The last two parameters fill description and transaction.
	 */
	public RedeemHistoryInfo(String id, String type, String name, String image, String points, String date, String code,
			String value, String desc, String trans) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.image = image;
		this.points = points;
		this.date = date;
		this.code = code;
		this.value = value;
		this.description = desc;
		this.transaction = trans;
	}

	@Override
	public String getId() {
		return this.id;
	}

	public String getCode() {
		return this.code;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public String getDescription() {
		return this.description;
	}

	public String getTransaction() {
		return this.transaction;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This order must match the reads in RedeemHistoryInfo(Parcel), since Parcel strings carry
		// no field names.
		parcel.writeString(this.id);
		parcel.writeString(this.type);
		parcel.writeString(this.name);
		parcel.writeString(this.image);
		parcel.writeString(this.points);
		parcel.writeString(this.date);
		parcel.writeString(this.code);
		parcel.writeString(this.value);
		parcel.writeString(this.description);
		parcel.writeString(this.transaction);
	}

	public static final Parcelable.Creator<RedeemHistoryInfo> CREATOR = new Parcelable.Creator<RedeemHistoryInfo>() {

		@Override
		public RedeemHistoryInfo createFromParcel(Parcel source) {
			return new RedeemHistoryInfo(source);
		}

		@Override
		public RedeemHistoryInfo[] newArray(int size) {
			return new RedeemHistoryInfo[size];
		}
	};

	/**
	 * Reads the ten strings back in the order writeToParcel wrote them; a null written with
	 * writeString comes back as null.
	 */
	public RedeemHistoryInfo(Parcel in) {
		this.id = in.readString();
		this.type = in.readString();
		this.name = in.readString();
		this.image = in.readString();
		this.points = in.readString();
		this.date = in.readString();
		this.code = in.readString();
		this.value = in.readString();
		this.description = in.readString();
		this.transaction = in.readString();
	}
}
