/*
 * Maps the same chatphotos table as EagerAttachmentInfo, but with a String id supplied by the
 * caller and an extra pending column. toPhotoInfo converts the row to a PhotoInfo. Like the other
 * rows, the message link holds only the message id after a query.
 */
package com.evdavex.smugchat.info.obj.linked;

import android.provider.BaseColumns;

import com.evdavex.smugchat.info.obj.PhotoInfo;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "chatphotos")
public class EagerPhotoInfo {

    /**
     * The id is marked as the id but not generated, so it must be set before the row is inserted.
     */
    @DatabaseField(id = true, columnName = BaseColumns._ID)
    String id;

    @DatabaseField(columnName = "thread_id")
    String threadId;

    /**
     * Without auto refresh, only the message id is loaded, which is all that toPhotoInfo reads.
     */
    @DatabaseField(columnName = "message_id", foreign = true, foreignAutoRefresh = false)
    EagerMessageInfo message;

    @DatabaseField(columnName = "photo_data")
    String photoData;

    @DatabaseField(columnName = "photo_id")
    String photoId;

    @DatabaseField(columnName = "pending")
    boolean pending;

    @DatabaseField(columnName = "failed")
    boolean failed;

    @DatabaseField(columnName = "status_resampling")
    boolean resampling;

    @DatabaseField(columnName = "video_url")
    String videoUri;

    @DatabaseField(columnName = "video_duration")
    String duration;

    @DatabaseField(defaultValue = "0", columnName = "ordinal")
    int ordinal;

    @DatabaseField(defaultValue = "0", columnName = "timeout")
    int timeout;

    public EagerPhotoInfo() {

    }

    public String getId() {
        return id;
    }

    public String getThreadId() {
        return threadId;
    }

    public EagerMessageInfo getMessage() {
        return message;
    }

    public boolean isFailed() {
        return failed;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * The message must be non-null for the id lookup. The failed flag is not copied into the
     * PhotoInfo.
     */
    public PhotoInfo toPhotoInfo() {
        PhotoInfo out = new PhotoInfo();
        out.setId(id);
        out.setPhotoData(photoData);
        out.setPhotoId(photoId);
        out.setThreadId(threadId);
        out.setMessageId(getMessage().getId());
        out.setVideoUri(videoUri);
        out.setVideoDuration(duration);
        out.setPending(pending);
        out.setResampling(resampling);
        out.setOrdinal(ordinal);
        out.setTimeout(timeout);
        return out;
    }

}
