/*
 * Maps a message row, linking it by foreign keys to its thread and sender, which carry only their
 * ids after a query. getDisplayDate formats the send time once and caches it. toMessageInfo
 * converts the row into the MessageInfo used elsewhere.
 */
package com.evdavex.smugchat.info.obj.linked;

import android.provider.BaseColumns;

import com.evdavex.smugchat.info.obj.MessageInfo;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "message")
public class EagerMessageInfo {

    /**
     * EagerThreadInfo's messages collection names this as its foreignFieldName, so it must equal
     * the Java field name of the thread reference below.
     */
    public static final String THREAD_MODEL_FIELD = "thread";

    /**
     * A single formatter is shared by all instances. The pattern kk gives hours from 1 to 24, so
     * midnight prints as 24.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("kk:mm:ss MM/dd/yyyy", Locale.getDefault());

    @DatabaseField(id = true, columnName = BaseColumns._ID)
    String id;

    @DatabaseField(columnName = "body")
    String contents;

    /**
     * This cache has no column; it is filled by the first getDisplayDate call.
     */
    private String sentDate;

    @DatabaseField(columnName = "audio_attach")
    String audio;

    @DatabaseField(columnName = "audio_duration")
    int audio_duration;

    @DatabaseField(columnName = "sent_ts")
    Long sent;

    @DatabaseField(columnName = "thread_id", foreign = true, foreignAutoRefresh = false)
    EagerThreadInfo thread;

    @DatabaseField(columnName = "sender_id", foreign = true, foreignAutoRefresh = false)
    EagerUserInfo sender;

    @DatabaseField(columnName = "pending")
    boolean pending;

    @DatabaseField(defaultValue = "0", columnName = "failed")
    boolean failed;

    /**
     * ENUM_STRING stores the enum constant's name as text, so renaming a constant leaves existing
     * rows unreadable as that value.
     */
    @DatabaseField(columnName = "message_type", dataType = DataType.ENUM_STRING)
    MessageInfo.MessageType messageType;

    public EagerMessageInfo() {

    }

    /**
     * This constructor leaves messageType unset, so it stays null until assigned.
     */
    public EagerMessageInfo(String id, String contents, Long sent,
                            EagerThreadInfo thread, EagerUserInfo sender, boolean pending, boolean failed, String audio, int dur) {
        this.id = id;
        this.contents = contents;
        this.sent = sent;
        this.thread = thread;
        this.sender = sender;
        this.pending = pending;
        this.failed = failed;
        this.audio = audio;
        this.audio_duration = dur;
    }

    public Long getSent() {
        return sent;
    }

    /**
     * Formats on first call only. A later change to sent is not reflected, because sentDate is
     * already set.
     */
    public String getDisplayDate() {
        if (null == sentDate) {
            sentDate = DATE_FORMAT.format(new Date(sent));
        }
        return sentDate;
    }

    public EagerUserInfo getSender() {
        return sender;
    }

    public String getId() {
        return id;
    }

    public String getContents() {
        return contents;
    }

    public EagerThreadInfo getThread() {
        return thread;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getAudio() {
        return audio;
    }

    public int getAudioDuration() {
        return audio_duration;
    }

    /**
     * Copies the id, send time, sender, thread id and audio fields. The sender and thread must be
     * non-null. The thread's Long id becomes a String, for example 42L becomes "42".
     */
    public MessageInfo toMessageInfo() {
        MessageInfo out = new MessageInfo();
        out.setId(this.getId());
        out.setSentTs(this.getSent());
        out.setSenderId(this.getSender().getId().toString());
        out.setSender(this.getSender().toUserInfo());
        out.setThreadId(this.getThread().getId().toString());
        out.setAudioAttachmentUrl(this.getAudio());
        out.setAudioDuration(this.getAudioDuration());
        return out;
    }
}
