/*
 * Holds the five text labels of one earn entry plus an optional FeaturedGoalsInfo, built from
 * plain values, from another EarnInfo or from a JSON object. The JSON keys id and label_1 through
 * label_5 map to the id, title, description, progress, points label and points value. Equality
 * uses only the id, and the inherited hashCode hashes that same id, so the two stay consistent. A
 * Parcel round trip carries the five label strings.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.evdavex.smugchat.ui.element.FeaturedGoalsInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Loads and parses the labels of an earn entry.
 *
 */
public class EarnInfo extends InfoObject<String>{
	
	private FeaturedGoalsInfo fgi;
	public void setFeaturedGoalsInfo(FeaturedGoalsInfo fgi){
		this.fgi= fgi;
	}
	
	public FeaturedGoalsInfo getFeaturedGoalsInfo(){
		return this.fgi;
	}
	
	private String title;
	private String description;
	private String progress;
	private String pointsLabel;
	private String points;
	private String id;
	
	/**
	 * Note the argument order: pointsValue comes before pointsLabel, and order becomes the id.
	 */
	public EarnInfo(String order, String title, String description, String progress, String pointsValue, String pointsLabel){
		this.id = order;
		this.title = title;
		this.description = description;
		this.progress = progress;
		this.pointsLabel = pointsLabel;
		this.points = pointsValue;
	}
	
	public EarnInfo(EarnInfo info){
		this.title = info.title;
		this.description = info.description;
		this.progress = info.progress;
		this.pointsLabel = info.pointsLabel;
		this.points = info.points;
	}
	
	public EarnInfo(JSONObject object){
		this.loadJson(object);
	}
	
	/**
	 * Keys that are absent leave their field unchanged; a JSONException is printed and swallowed,
	 * so fields read before the failing key keep their new values and the rest keep their old
	 * ones.
	 */
	public void loadJson(JSONObject object){
		try{
			if(object.has("id")) id = object.getString("id");
			if(object.has("label_1")) this.title = object.getString("label_1");
			if(object.has("label_2")) this.description = object.getString("label_2");
			if(object.has("label_3")) this.progress = object.getString("label_3");
			if(object.has("label_4")) this.pointsLabel = object.getString("label_4");
			if(object.has("label_5")) this.points = object.getString("label_5");
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	public String getTitle(){ return this.title;}
	public String getDescription() {return this.description;}
	public String getProgress() {return this.progress;}
	public String getPointsLabel() {return this.pointsLabel;}
	public String getPointsValue() {return this.points;}
	@Override 
	public String getId(){ return this.id;}
	
	
	public static final Parcelable.Creator<EarnInfo> CREATOR = new Parcelable.Creator<EarnInfo>() {
		@Override
		public EarnInfo createFromParcel(Parcel source) {
			return new EarnInfo(source);
		}

		@Override
		public EarnInfo[] newArray(int i) {
			return new EarnInfo[i];
		}
	};

	public EarnInfo(Parcel source) {
		title = source.readString();
		description = source.readString();
		progress = source.readString();
		pointsLabel = source.readString();
		points = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// A null id equals only another null id; e.g. two entries with id "3" are equal whatever
		// their labels.
		return o instanceof EarnInfo ? (this.id == null ? ((EarnInfo)o).getId() == null : this.id.equals(((EarnInfo)o).getId())) : false;
	}
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor, which reads the same five strings back in
		// sequence.
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(progress);
		dest.writeString(pointsLabel);
		dest.writeString(points);
	}
}
