/*
 * Immutable gallery item holding a media id and a file path, which reports neither video nor
 * picture unless a subclass overrides isVideo or isPicture.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public abstract class GalleryMediaObject implements Parcelable, Serializable {

	final String path;
	final Long id;

	public GalleryMediaObject(Long id, String path) {
		this.id = id;
		this.path = path;
	}

	public boolean isVideo() {
		return false;
	}

	public boolean isPicture() {
		return false;
	}

	public Long getId() {
		return id;
	}

	public String getPath() {
		return this.path;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the id and then the path; the Parcel constructor reads them back in that order.
		dest.writeLong(this.id);
		dest.writeString(this.path);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	GalleryMediaObject(Parcel in) {
		id = in.readLong();
		path = in.readString();
	}

	public static final Parcelable.Creator<GalleryMediaObject> CREATOR = new Parcelable.Creator<GalleryMediaObject>() {
		public GalleryMediaObject createFromParcel(Parcel in) {
			// The class is abstract, so the base CREATOR builds an empty anonymous subclass whose
			// isVideo and isPicture both stay false.
			return new GalleryMediaObject(in) {
			};
		}

		public GalleryMediaObject[] newArray(int size) {
			return new GalleryMediaObject[size];
		}
	};
}
