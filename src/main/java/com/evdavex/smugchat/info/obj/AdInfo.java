/*
 * Holds one advertisement record that can be filled from a JSON object, stored as a row of the
 * "ad" table through the ORMLite field annotations, copied, and passed between Android components
 * as a Parcelable. loadJson copies only the keys that are present, so keys it does not find leave
 * earlier values in place. The version is kept as text in the field and column and is converted to
 * and from int only by getadVersion and setadVersion. writeToParcel and the Parcel constructor
 * walk the same seven fields in the same order, and that order must stay matched.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = AdInfo.TABLE_NAME)
public class AdInfo extends InfoObject<String> implements Parcelable
{
	public static final String TABLE_NAME =  "ad";
	
	/**
	 * The id is the primary key, and equals compares only this value, so two objects are equal
	 * exactly when they would map to the same row.
	 */
	@DatabaseField(columnName = "_id", useGetSet = true, id = true)
	private String id;
	
	@DatabaseField(columnName = AdInfo.IMAGE_URL_FIELD, useGetSet = true)
	private String imageUrl;
	
	@DatabaseField(columnName = AdInfo.AD_URL_FIELD, useGetSet = true)
	private String adUrl;
	
	@DatabaseField(columnName = AdInfo.AD_CLICK_FIELD, useGetSet = true)
	private String adClick;
	
	@DatabaseField(columnName = AdInfo.AD_VERSION_FIELD, useGetSet = true)
	private String adVersion;
	
	@DatabaseField(columnName = AdInfo.AD_SPONSOR_FIELD, useGetSet = true)
	private String adSponsor;
	
	@DatabaseField(columnName = AdInfo.AD_MESSAGE_FIELD, useGetSet = true)
	private String adMessage;
	
	public AdInfo()
	{}
	
	public AdInfo(AdInfo other)
	{
		this.id = other.getId();
		this.imageUrl = other.getimageUrl();
		this.adUrl = other.getadUrl();
		this.adClick = other.getAdClick();
		// Read from the field directly rather than through getadVersion, so a null or non-numeric
		// version copies without parsing.
		this.adVersion = other.adVersion;
		this.adSponsor = other.getadSponsor();
		this.adMessage = other.getadMessage();
	}
	
	public AdInfo(JSONObject ad)
	{
		loadJson(ad);
	}
	
	/**
	 * Fills the fields of an existing object in place. The first JSONException is printed and ends
	 * the pass, so later keys are not read: with "AdCorrectVersion": "abc", getInt throws and
	 * AdSponsor and AdMessage keep their previous values.
	 */
	public void loadJson(JSONObject ad)
	{
		try {
			if (ad.has("id"))
				this.id = ad.getString("id");
			if (ad.has("AdImage"))
				this.imageUrl = ad.getString("AdImage");
			if (ad.has("AdUrl"))
				this.adUrl = ad.getString("AdUrl");
			if (ad.has("AdClick"))
				this.adClick = ad.getString("AdClick");
			if (ad.has("AdCorrectVersion"))
				this.adVersion = Integer.toString(ad.getInt("AdCorrectVersion"));
			if (ad.has("AdSponsor"))
				this.adSponsor = ad.getString("AdSponsor");
			if (ad.has("AdMessage"))
				this.adMessage = ad.getString("AdMessage");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AdInfo))
			return false;
		else
		{
			AdInfo other = (AdInfo)o;
			// Compares the other object's id against this one's, so the other object's id must be
			// non-null or a NullPointerException is thrown.
			return other.getId().equals(this.getId());
		}
	}
	
	@Override
	public String getId() 
	{
		return this.id;
	}
	
	public String getAdClick()
	{
		return this.adClick;
	}
	
	public String getimageUrl()
	{
		return this.imageUrl;
	}
	
	public String getadUrl()
	{
		return this.adUrl;
	}
	
	public int getadVersion()
	{
		// Integer.parseInt throws NumberFormatException when no version has been set (null) or the
		// text is not numeric.
		return Integer.parseInt(this.adVersion);
	}
	
	public String getadSponsor()
	{
		return this.adSponsor;
	}
	
	public String getadMessage()
	{
		return this.adMessage;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public void setimageUrl(String imageurl)
	{
		this.imageUrl = imageurl;
	}
	
	public void setadUrl(String adurl)
	{
		this.adUrl = adurl;
	}
	
	public void setadVersion(int adversion)
	{
		this.adVersion = Integer.toString(adversion);
	}
	
	public void setadSponsor(String adsponsor)
	{
		this.adSponsor = adsponsor;
	}
	
	public void setadMessage(String admessage)
	{
		this.adMessage = admessage;
	}	
	
	/**
	 * Column names used by the DatabaseField annotations above; changing one changes the column
	 * the field maps to.
	 */
	public static final String IMAGE_URL_FIELD = "imageUrl";
	public static final String AD_URL_FIELD = "adUrl";
	public static final String AD_CLICK_FIELD = "adClick";
	public static final String AD_VERSION_FIELD = "adVersion";
	public static final String AD_SPONSOR_FIELD = "adSponsor";
	public static final String AD_MESSAGE_FIELD = "adMessage";
	
	//implementation of parcelable
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes. adVersion travels as its stored text, so no
	 * parsing happens here.
	 */
	public AdInfo(Parcel p)
	{
		this.id = p.readString();
		this.imageUrl = p.readString();
		this.adUrl = p.readString();
		this.adClick = p.readString();
		this.adVersion = p.readString();
		this.adSponsor = p.readString();
		this.adMessage = p.readString();
	}
	
	/**
	 * Android calls this to rebuild AdInfo objects, and arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<AdInfo> CREATOR = new Parcelable.Creator<AdInfo>() 
	{
		@Override
		public AdInfo createFromParcel(Parcel in) 
		{return new AdInfo(in);}

		@Override
		public AdInfo[] newArray(int size) {return new AdInfo[size];}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) 
	{
		parcel.writeString(this.id);
		parcel.writeString(this.imageUrl);
		parcel.writeString(this.adUrl);
		parcel.writeString(this.adClick);
		parcel.writeString(this.adVersion);
		parcel.writeString(this.adSponsor);
		parcel.writeString(this.adMessage);
	}
}
