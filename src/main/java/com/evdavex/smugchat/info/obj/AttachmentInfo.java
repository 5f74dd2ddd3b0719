/*
 * Describes one photo or video attached to a chat message, stored as a row of the chatphotos table
 * through ORMLite and passed between Android components as a Parcelable. ORMLite reads and fills
 * the columns through the get/set methods, while writeToParcel and the Parcel constructor copy
 * most fields in one fixed order. An attachment counts as pending until it has a non-empty remote
 * resource id, and as a video when it has a non-empty video path. Ordering by compareTo, equality
 * and hashing all use the database id, while CompareOrdinal orders attachments by their ordinal
 * instead.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = "chatphotos")
public class AttachmentInfo
		extends
			InfoObject<Integer> implements Comparable<AttachmentInfo> {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the Parcel constructor exactly, since a Parcel holds no
		// field names; reordering one side scrambles every value after it.
		dest.writeInt(id);
		dest.writeString(messageId);
		dest.writeString(remoteResourceId);
		dest.writeString(threadId);
		dest.writeString(photoPath);
		dest.writeString(videoPath);
		dest.writeString(videoDuration);
		// Booleans travel as a byte, 1 or 0, and the Parcel constructor turns any byte above zero
		// back into true.
		dest.writeByte((byte) (failed ? 1 : 0));
		dest.writeByte((byte) (resampling ? 1 : 0));
		dest.writeInt(ordinal);
	}

	// column names
	public static final String MESSAGE_FIELD = "message_id";
	public static final String REMOTE_ID_FIELD = "photo_id";
	public static final String THREAD_FIELD = "thread_id";
	public static final String PENDING_FIELD = "pending";
	public static final String PHOTO_PATH_FIELD = "photo_data";
	public static final String FAILED_FIELD = "failed";
	public static final String VIDEO_PATH_FIELD = "video_url";
	public static final String DURATION_FIELD = "video_duration";
	public static final String RESAMPLING_FIELD = "status_resampling";
	public static final String TIMEOUT_FIELD = "timeout";
	public static final String ORDINAL_FIELD = "ordinal";

	public final static String TABLE_NAME = "chatphotos";

	@Override
	public Integer getId() {
		return id;
	}

	/**
	 * Orders by ordinal ascending and treats a null entry as ordinal 0; for ordinals 3 and 5 it
	 * returns -2, so the ordinal-3 attachment sorts first.
	 */
	public static final Comparator<AttachmentInfo> CompareOrdinal = new Comparator<AttachmentInfo>() {

			@Override
			public int compare(AttachmentInfo lhs, AttachmentInfo rhs) {
				int myOrdinal = lhs != null ? lhs.getOrdinal() : 0;
				int foOrdinal = rhs != null ? rhs.getOrdinal() : 0;
				return myOrdinal - foOrdinal;
			}
		};

	public String getRemoteResourceId() {
		return remoteResourceId;
	}

	public String getThreadId() {
		return threadId;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setRemoteResourceId(String rid) {
		remoteResourceId = rid;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * Derived rather than stored: true while remoteResourceId is null or empty, false once a
	 * remote id has been set.
	 */
	public boolean getPending() {
		return android.text.TextUtils.isEmpty(remoteResourceId);
	}

	public boolean getFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	
	public boolean getResampling() {
		return resampling;
	}

	public void setResampling(boolean resampling) {
		this.resampling = resampling;
	}

	
	public void setVideoPath(String path) {
		this.videoPath = path;
	}

	public void setVideoDuration(String duration) {
		this.videoDuration = duration;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public String getVideoDuration() {
		return videoDuration;
	}

	public boolean isVideo() {
		// A null or empty videoPath means the attachment is treated as a photo.
		return videoPath != null && videoPath.length() > 0;
	}

	/**
	 * useGetSet makes ORMLite go through getId and setId for this column, and generatedId lets the
	 * database assign the key on insert.
	 */
	@DatabaseField(columnName = ID_FIELD, generatedId = true, canBeNull = false, useGetSet = true)
	private Integer id = 0;

	/**
	 * messageId and remoteResourceId share the unique index FakeCompoundKeyAttachment, so the
	 * database rejects a second row with the same pair of values.
	 */
	@DatabaseField(columnName = MESSAGE_FIELD, canBeNull = false, useGetSet = true, uniqueIndexName = "FakeCompoundKeyAttachment")
	private String messageId;

	@DatabaseField(useGetSet = true, columnName = REMOTE_ID_FIELD, uniqueIndexName = "FakeCompoundKeyAttachment")
	private String remoteResourceId;

	@DatabaseField(useGetSet = true, columnName = THREAD_FIELD, canBeNull = true)
	private String threadId;
	
	@DatabaseField(useGetSet=true, columnName = PHOTO_PATH_FIELD)
	private String photoPath;
	
	@DatabaseField(useGetSet=true, columnName = FAILED_FIELD, defaultValue = "0")
	boolean failed = false;

	@DatabaseField(useGetSet=true, columnName = RESAMPLING_FIELD, defaultValue = "0")
	boolean resampling;
	
	@DatabaseField(columnName = TIMEOUT_FIELD,defaultValue = "0", useGetSet = true)
	private int timeout;
	
	@DatabaseField(columnName = VIDEO_PATH_FIELD, useGetSet=true)	
	private String videoPath;
	
	@DatabaseField(columnName = DURATION_FIELD,useGetSet=true)
	private String videoDuration;
	
	@DatabaseField(columnName = ORDINAL_FIELD, defaultValue = "0", useGetSet = true)
	int ordinal;

	public AttachmentInfo() {

	}

	public AttachmentInfo(Parcel source) {
		id = source.readInt();
		messageId = source.readString();
		remoteResourceId = source.readString();
		threadId = source.readString();
		photoPath = source.readString();
		videoPath = source.readString();
		videoDuration = source.readString();
		failed = source.readByte() > 0;
		resampling = source.readByte() > 0;
		ordinal = source.readInt();
	}

	@Override
	public int compareTo(AttachmentInfo other) {
		// A null id sorts before a non-null one, and two non-null ids compare numerically, e.g. 4
		// against 9 gives a negative result.
		Integer mine = this.getId();
		
		if (mine != null)
			return other != null ? 
					mine.compareTo(other.getId()) : 1;
		else
			return other != null ? -1 : 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AttachmentInfo && 
				this.getId() != null && this.getId().equals(((AttachmentInfo)o).getId());
	}

	@Override
	public int hashCode() {
		// Hashes the id value itself, e.g. id 42 gives 42, and falls back to the identity hash
		// only when the id is null.
		return (this.getId() != null ? this.getId() : super.hashCode());
	}

	@Override
	public String toString() {
		// Example: id 7 with remote id "abc" prints 7[abc], and a null remote id prints 7[null].
		return String.format(java.util.Locale.US, "%s[%s]", id, remoteResourceId);
	}

	public static final Parcelable.Creator<AttachmentInfo> CREATOR = new Parcelable.Creator<AttachmentInfo>() {
		@Override
		public AttachmentInfo createFromParcel(Parcel source) {
			return new AttachmentInfo(source);
		}

		@Override
		public AttachmentInfo[] newArray(int i) {
			return new AttachmentInfo[i];
		}
	};

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}
