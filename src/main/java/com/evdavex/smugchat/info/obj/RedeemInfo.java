/*
 * Describes a redeemable offer, built from explicit values, a server JSON object, another offer or
 * a Parcel, and compared by id alone. loadJson copies only the keys present in the object, so an
 * absent key leaves the current value and the method can update an existing instance. The Parcel
 * constructor reads the seven offer fields in the order writeToParcel writes them; id is not among
 * them, so an unparcelled offer has a null id and equals only other offers with a null id.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemInfo extends InfoObject<String> {
	public final static class OfferType {
		public final static String PayPal = "paypal_1";
		public final static String BitCoin = "bitcoin_1";
		public final static String DogeCoin = "dogecoin_1";
	}

	private String id;
	private String offerType;
	private String offerName;
	private String offerDescription;
	private String offerPitch;
	private String offerImage;
	private String points;
	private String cashValue;

	public RedeemInfo(String id, String offerType, String offerName, String offerDescription, String offerPitch,
			String offerImage, String points, String cashValue) {
		this.id = id;
		this.offerType = offerType;
		this.offerName = offerName;
		this.offerDescription = offerDescription;
		this.offerPitch = offerPitch;
		this.offerImage = offerImage;
		this.points = points;
		this.cashValue = cashValue;
	}

	/**
	 * Copies every offer field except id, which stays null in the copy.
	 */
	public RedeemInfo(RedeemInfo obj) {
		this.offerType = obj.offerType;
		this.offerName = obj.offerName;
		this.offerDescription = obj.offerDescription;
		this.offerPitch = obj.offerPitch;
		this.offerImage = obj.offerImage;
		this.points = obj.points;
		this.cashValue = obj.cashValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public RedeemInfo(JSONObject obj) {
		loadJson(obj);
	}

	/**
	 * Each key is checked with has() first, so a missing key keeps the field's previous value
	 * instead of throwing; getString turns number values into text, so a JSON points value of 100
	 * becomes "100". A JSONException stops the remaining keys and only prints the stack trace,
	 * keeping fields already set.
	 */
	public void loadJson(JSONObject obj) {
		try {
			if (obj.has("id"))
				this.id = obj.getString("id");

			if (obj.has("offer_type"))
				this.offerType = obj.getString("offer_type");

			if (obj.has("offer_name"))
				this.offerName = obj.getString("offer_name");

			if (obj.has("offer_description"))
				this.offerDescription = obj.getString("offer_description");

			if (obj.has("offer_pitch"))
				this.offerPitch = obj.getString("offer_pitch");

			if (obj.has("offer_image"))
				this.offerImage = obj.getString("offer_image");

			if (obj.has("points"))
				this.points = obj.getString("points");

			if (obj.has("cash_value"))
				this.cashValue = obj.getString("cash_value");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getOfferType() {
		return this.offerType;
	}

	public String getOfferName() {
		return this.offerName;
	}

	public String getOfferDescription() {
		return this.offerDescription;
	}

	public String getOfferPitch() {
		return this.offerPitch;
	}

	public String getOfferImage() {
		return this.offerImage;
	}

	public String getPoints() {
		return this.points;
	}

	public String getCashValue() {
		return this.cashValue;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public boolean equals(Object obj) {
		// Offers are equal when their ids are equal, two null ids included; every other field is
		// ignored.
		return obj instanceof RedeemInfo ? (this.id == null ? ((RedeemInfo) obj).getId() == null
				: this.id.equals(((RedeemInfo) obj).getId())) : false;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This order must match the reads in RedeemInfo(Parcel).
		parcel.writeString(this.offerType);
		parcel.writeString(this.offerName);
		parcel.writeString(this.offerDescription);
		parcel.writeString(this.offerPitch);
		parcel.writeString(this.offerImage);
		parcel.writeString(this.points);
		parcel.writeString(this.cashValue);
	}

	/**
	 * Android uses this CREATOR to rebuild offers, passing each Parcel to the Parcel constructor.
	 */
	public static final Parcelable.Creator<RedeemInfo> CREATOR = new Parcelable.Creator<RedeemInfo>() {

		@Override
		public RedeemInfo createFromParcel(Parcel source) {
			return new RedeemInfo(source);
		}

		@Override
		public RedeemInfo[] newArray(int size) {
			return new RedeemInfo[size];
		}
	};

	public RedeemInfo(Parcel in) {
		this.offerType = in.readString();
		this.offerName = in.readString();
		this.offerDescription = in.readString();
		this.offerPitch = in.readString();
		this.offerImage = in.readString();
		this.points = in.readString();
		this.cashValue = in.readString();
	}
}
