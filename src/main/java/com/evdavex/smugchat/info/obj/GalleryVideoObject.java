/*
 * Gallery item that reports itself as a video and otherwise uses the id, path and Parcel handling
 * of GalleryMediaObject; its own CREATOR rebuilds the video type, so isVideo stays true after a
 * Parcel round trip.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

public class GalleryVideoObject extends GalleryMediaObject {
	public static final Parcelable.Creator<GalleryVideoObject> CREATOR = new Parcelable.Creator<GalleryVideoObject>() {
		public GalleryVideoObject createFromParcel(Parcel in) {
			return new GalleryVideoObject(in);
		}

		public GalleryVideoObject[] newArray(int size) {
			return new GalleryVideoObject[size];
		}
	};

	public GalleryVideoObject(Long id, String path) {
		super(id, path);
	}

	public boolean isVideo() {
		return true;
	}

	GalleryVideoObject(Parcel in) {
		super(in);
	}
}
