/*
 * Gallery item that reports itself as a picture and otherwise uses the id, path and Parcel
 * handling of GalleryMediaObject; its own CREATOR rebuilds the image type, so isPicture stays true
 * after a Parcel round trip.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

public class GalleryImageObject extends GalleryMediaObject {

	public static final Parcelable.Creator<GalleryImageObject> CREATOR = new Parcelable.Creator<GalleryImageObject>() {
		public GalleryImageObject createFromParcel(Parcel in) {
			return new GalleryImageObject(in);
		}

		public GalleryImageObject[] newArray(int size) {
			return new GalleryImageObject[size];
		}
	};

	public GalleryImageObject(Long id, String path) {
		super(id, path);
	}

	public boolean isPicture() {
		return true;
	}

	GalleryImageObject(Parcel in) {
		super(in);
	}
}
