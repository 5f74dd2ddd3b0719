/*
 * Maps a chatphotos row as an attachment and converts it to an AttachmentInfo for the rest of the
 * app. The message link is a foreign key without auto refresh, so after a query the message object
 * carries only its id.
 */
package com.evdavex.smugchat.info.obj.linked;

import android.provider.BaseColumns;

import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "chatphotos")
public class EagerAttachmentInfo {

    /**
     * Marked generatedId, so the database assigns the id on insert; the 0 only fills the field
     * before then.
     */
    @DatabaseField(canBeNull = false, generatedId = true, columnName = BaseColumns._ID)
    Integer id = 0;

    @DatabaseField(columnName = "thread_id")
    String threadId;

    /**
     * With foreignAutoRefresh off, ORMLite fills only the message's id. Other message fields stay
     * unset unless the message is refreshed through its DAO.
     */
    @DatabaseField(columnName = "message_id", foreign = true, foreignAutoRefresh = false)
    EagerMessageInfo message;

    @DatabaseField(columnName = "photo_data")
    String photoData;

    @DatabaseField(columnName = "photo_id")
    String photoId;

    @DatabaseField(columnName = "failed")
    boolean failed;

    @DatabaseField(columnName = "status_resampling")
    boolean resampling;

    @DatabaseField(columnName = "video_url")
    String videoUri;

    @DatabaseField(columnName = "video_duration")
    String duration;

    /**
     * The defaultValue sets the column default in the table schema for rows that never set ordinal
     * or timeout.
     */
    @DatabaseField(defaultValue = "0", columnName = "ordinal")
    int ordinal;

    @DatabaseField(defaultValue = "0", columnName = "timeout")
    int timeout;

    public EagerAttachmentInfo() {

    }

    public Integer getId() {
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

    /**
     * The message must be non-null, because only its id is read. The failed flag is not carried
     * into the AttachmentInfo.
     */
    public AttachmentInfo toPhotoInfo() {
        AttachmentInfo out = new AttachmentInfo();
        out.setId(id);
        out.setPhotoPath(photoData);
        out.setRemoteResourceId(photoId);
        out.setThreadId(threadId);
        out.setMessageId(getMessage().getId());
        out.setVideoPath(videoUri);
        out.setVideoDuration(duration);
        out.setResampling(resampling);
        out.setOrdinal(ordinal);
        out.setTimeout(timeout);
        return out;
    }
}
