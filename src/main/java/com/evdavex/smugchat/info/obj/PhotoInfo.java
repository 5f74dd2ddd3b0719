/*
 * Describes one chat attachment, persisted as a row of the chatphotos table through ORMLite and
 * linked to its message and thread by id. It is a photo, or a video when a video URL is set.
 * Objects are built empty for ORMLite, from a parcel, or from a JSON object that supplies only
 * ids, photo data and timeout; from JSON, every other field keeps its default. Identity for
 * equals, hashCode and compareTo rests on id alone, while CompareOrdinal orders attachments by
 * their ordinal position instead.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = PhotoInfo.TABLE_NAME)
public class PhotoInfo extends InfoObject<String> implements Comparable<PhotoInfo> {
    /**
     * sql table name for photoinfo table
     */
    public static final String TABLE_NAME = "chatphotos";
    /**
     * table field names for photoinfo table
     */
    public static final String PHOTO_DATA_FIELD = "photo_data";
    public static final String PHOTO_FIELD = "photo_id";
    public static final String THREAD_FIELD = "thread_id";
    public static final String MESSAGE_FIELD = "message_id";
    public static final String PENDING_FIELD = "pending";
    public static final String FAILED_FIELD = "failed";
    public static final String RESAMPLING_FIELD = "status_resampling";
    public static final String ORDINAL_FIELD = "ordinal";
    public static final String VIDEO_FIELD = "video_url";
    public static final String DURATION_FIELD = "video_duration";
    public static final String TIMEOUT_FIELD = "timeout";

    /**
     * Comparator object to compare the ordinal values of two photoinfo objects. used for sorting
     * collections of photoinfo objects.
     */
    public static final Comparator<PhotoInfo> CompareOrdinal = new Comparator<PhotoInfo>() {
        @Override
        public int compare(PhotoInfo object, PhotoInfo object2) {
            // A null element counts as ordinal 0, so it sorts alongside attachments at position 0.
            // The sign of the difference decides the order: ordinals 3 and 5 give -2, placing the
            // first attachment before the second.
            final int ord1 = object != null ? object.getOrdinal() : 0;
            final int ord2 = object2 != null ? object2.getOrdinal() : 0;
            return ord1 - ord2;
        }
    };

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PhotoInfo createFromParcel(Parcel parcel) {
            return new PhotoInfo(parcel);
        }

        public PhotoInfo[] newArray(int i) {
            return new PhotoInfo[i];
        }
    };
    /**
     * stored attachment properties
     */
    @DatabaseField(canBeNull = false, columnName = "_id", id = true, useGetSet = true)
    private String id;
    /**
     * photo_id has a unique index, so two stored rows cannot share one photo id.
     */
    @DatabaseField(columnName = PHOTO_FIELD, uniqueIndex = true, useGetSet = true)
    private String photoId;
    @DatabaseField(canBeNull = true, columnName = THREAD_FIELD, useGetSet = true)
    private String threadId;
    @DatabaseField(columnName = PHOTO_DATA_FIELD, useGetSet = true)
    private String photoData;
    @DatabaseField(columnName = VIDEO_FIELD, useGetSet = true)
    private String videoUri;
    @DatabaseField(columnName = DURATION_FIELD, useGetSet = true)
    private String videoDuration;
    /**
     * message_id is declared non-null, so an attachment needs its message id set before it is
     * stored.
     */
    @DatabaseField(canBeNull = false, columnName = MESSAGE_FIELD, useGetSet = true)
    private String messageId;
    /**
     * optional
     */
    @DatabaseField(defaultValue = "0", columnName = PENDING_FIELD, useGetSet = true)
    boolean pending = false;
    @DatabaseField(defaultValue = "0", columnName = FAILED_FIELD, useGetSet = true)
    boolean failed = false;
    @DatabaseField(defaultValue = "0", columnName = "status_resampling", useGetSet = true)
    boolean resampling;
    @DatabaseField(defaultValue = "0", columnName = ORDINAL_FIELD, useGetSet = true)
    int ordinal;
    @DatabaseField(defaultValue = "0", columnName = TIMEOUT_FIELD, useGetSet = true)
    private int timeout;
    /**
     * a collection of other attachments, if any, associated with this attachment
     */
    private ArrayList<PhotoInfo> returndata;

    /**
     * Basic constructor
     */
    public PhotoInfo() {
        // do nothing
    }

    /**
     * alternate constructor to inflate from a parcelled object
     *
     * @param p parcel to inflate
     */
    public PhotoInfo(Parcel p) {
        this.setId(p.readString());
        this.setMessageId(p.readString());
        this.setPhotoId(p.readString());
        this.setThreadId(p.readString());
        this.setPhotoData(p.readString());
        this.setVideoUri(p.readString());
        this.setVideoDuration(p.readString());
        // Each boolean travels as a single byte, 1 for true and 0 for false, and any positive byte
        // reads back as true. The read order must match writeToParcel exactly.
        this.setPending(p.readByte() > 0);
        this.setFailed(p.readByte() > 0);
        this.setResampling(p.readByte() > 0);
        this.setOrdinal(p.readInt());
        this.setTimeout(p.readInt());
    }

    /**
     * org.json's getString also turns numbers into text, so ids sent as numbers are accepted. If a
     * lookup throws JSONException, the trace is printed and the fields set before it are kept.
     */
    public PhotoInfo(JSONObject data) {
        // check for id, message id, thread id, photo data, photo id and timeout in the JSON data
        // process them into this object
        try {
            if (data.has("id")) {
                this.setId(data.getString("id"));
            }
            if (data.has(MESSAGE_FIELD)) {
                this.setMessageId(data.getString(MESSAGE_FIELD));
            }
            if (data.has(THREAD_FIELD)) {
                this.setThreadId(data.getString(THREAD_FIELD));
            }
            if (data.has(PHOTO_DATA_FIELD)) {
                this.setPhotoData(data.getString(PHOTO_DATA_FIELD));
            }
            if (data.has(PHOTO_FIELD)) {
                this.setPhotoId(data.getString(PHOTO_FIELD));
            }
            if (data.has(TIMEOUT_FIELD)) {
                // The timeout is read as text and then parsed, so both "30" and 30 give 30.
                this.setTimeout(Integer.parseInt(data.getString(TIMEOUT_FIELD)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes twelve values in the same order the Parcel constructor reads them. returndata is not
     * written, so it is lost across a parcel.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.getId());
        parcel.writeString(this.getMessageId());
        parcel.writeString(this.getPhotoId());
        parcel.writeString(this.getThreadId());
        parcel.writeString(this.getPhotoData());
        parcel.writeString(this.getVideoUri());
        parcel.writeString(this.getVideoDuration());
        parcel.writeByte((byte) (this.getPending() ? 1 : 0));
        parcel.writeByte((byte) (this.getFailed() ? 1 : 0));
        parcel.writeByte((byte) (this.getResampling() ? 1 : 0));
        parcel.writeInt(this.getOrdinal());
        parcel.writeInt(this.getTimeout());
    }

    @Override
    public String getId() {
        return id;
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getPhotoData() {
        return this.photoData;
    }

    public String getMessageId() {
        return this.messageId;
    }

    /**
     * Returns the list given to setReturnData, or null if none was set. It has no database column
     * and is not parcelled, so it exists only in memory.
     */
    public ArrayList<PhotoInfo> getReturnData() {
        return this.returndata;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public void setPhotoData(String photoData) {
        this.photoData = photoData;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessageId(String msgId) {
        this.messageId = msgId;
    }

    public void setReturnData(final ArrayList<PhotoInfo> returnData) {
        this.returndata = returnData;
    }

    public boolean getPending() {
        return this.pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setTimeout(int timeOut) {
        timeout = timeOut;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean getFailed() {
        return this.failed;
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

    public void setVideoUri(String uri) {
        videoUri = uri;
    }

    public void setVideoDuration(String duration) {
        videoDuration = duration;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    /**
     * A non-empty video URL alone marks the attachment as a video, whatever the duration; a null
     * or empty URL means a photo.
     */
    public boolean isVideo() {
        return videoUri != null && videoUri.length() > 0;
    }

    @Override
    public int compareTo(PhotoInfo another) {
        // A non-null id ranks above a null other (1), and a null id ranks below any non-null other
        // object (-1). A null id against a null other gives 0. Otherwise ids compare as strings,
        // so "a10" sorts before "a9".
        if (this.id != null) {
            return another != null ? this.id.compareTo(another.getId()) : 1;
        } else if (another != null) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PhotoInfo) {
            PhotoInfo photoInfo = (PhotoInfo) o;
            // Equality, like hashCode, uses only id, so attachments with the same id are equal
            // whatever their other fields hold. The id must be set before either method is called.
            return photoInfo.getId().equals(this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return this.getId();
    }

    /**
     * This is the value CompareOrdinal sorts by; stored rows default it to 0.
     */
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }
}
