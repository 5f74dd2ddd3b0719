package com.evdavex.smugchat.info.obj;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evdavex.smugchat.info.parse.StreamJsonParser;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic object wrapper for chat messages
 */
@DatabaseTable(tableName = MessageInfo.TABLE_NAME)
public class MessageInfo extends InfoObject<String> {
    /**
     * fields for sqlite-based messages
     */
    public static final String TABLE_NAME = "message";
    public static final String TYPE_FIELD = "message_type";
    public static final String THREAD_FIELD = "thread_id";
    public static final String SENT_TS_FIELD = "sent_ts";
    public static final String SENDER_FIELD = "sender_id";
    public static final String BODY_FIELD = "body";
    public static final String AUDIO_ATTACHMENT = "audio_attach";
    public static final String AUDIO_DURATION = "audio_duration";
    public static final String PENDING_FIELD = "pending";
    public static final String FAILED_FIELD = "failed";
    /**
     * SimpleDateFormat object to represent the sent time as a display date
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy", Locale.getDefault());
    /**
     * build the parcelable for the MessageInfo object
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MessageInfo createFromParcel(Parcel parcel) {
            return new MessageInfo(parcel);
        }

        @Override
        public MessageInfo[] newArray(int i) {
            return new MessageInfo[i];
        }
    };
    /**
     * display-friendly date
     */
    private String sentDate;
    @DatabaseField(canBeNull = false, columnName = "_id", id = true, useGetSet = true)
    private String id;
    @DatabaseField(canBeNull = false, columnName = SENDER_FIELD, index = true, useGetSet = true)
    private String senderId;
    @DatabaseField(columnName = SENT_TS_FIELD, useGetSet = true)
    private long sentTs;
    @DatabaseField(columnName = BODY_FIELD, useGetSet = true)
    private String body;
    @DatabaseField(columnName = THREAD_FIELD, index = true, useGetSet = true)
    private String threadId;
    /**
     * sms thread id and type of the message
     */
    private String sms_threadId;
    /**
     * sms_threadId and sms_type have no DatabaseField, so they travel in parcels but are not
     * stored in the table.
     */
    private String sms_type;
    @DatabaseField(canBeNull = true, columnName = AUDIO_ATTACHMENT, useGetSet = true)
    private String audioAttachmentUrl;
    @DatabaseField(canBeNull = true, columnName = AUDIO_DURATION, useGetSet = true)
    private int audioDuration;
    @DatabaseField(columnName = PENDING_FIELD, useGetSet = true)
    boolean pending = false;
    @DatabaseField(defaultValue = "0", columnName = FAILED_FIELD, useGetSet = true)
    boolean failed = false;
    /**
     * The table stores the constant's name, so renaming a MessageType constant stops it matching
     * existing rows. Parcels use the ordinal, so reordering the constants changes what existing
     * parcels decode to.
     */
    @DatabaseField(canBeNull = false, columnName = TYPE_FIELD, dataType = DataType.ENUM_STRING, useGetSet = true)
    MessageType messageType;
    /**
     * the user who sent the message
     */
    private UserInfo sender;
    /**
     * the thread this message is attached to
     */
    private ThreadInfo thread;
    /**
     * A collection of photo attachment(s)
     */
    private Collection<AttachmentInfo> returndata;


    /**
     * Basic constructor
     */
    public MessageInfo() {
    }

    /**
     * Build a MessageInfo object from bundled data
     *
     * @param b bundle of data representing the MessageInfo object
     */
    public MessageInfo(Bundle b) {
        if (b.containsKey("id")) {
            this.setId(b.getString("id"));
        }
        if (b.containsKey("sms_thread_id")) {
            this.setSmsThreadId(b.getString("sms_thread_id"));
        }
        if (b.containsKey("sms_type")) {
            this.setSmsType(b.getString("sms_type"));
        }
        if (b.containsKey("sender_id")) {
            this.setSenderId(b.getString("sender_id"));
        }
        if (b.containsKey("send_date")) {
            String s = b.getString("send_date");
            // send_date is in seconds, possibly fractional, and is stored in milliseconds, so
            // "1400000000.5" becomes 1400000000500.
            this.setSentTs((long) (Double.valueOf(s) * 1000));
        }
        if (b.containsKey("body")) {
            this.setBody(b.getString("body"));
        }
        if (b.containsKey("topic_id")) {
            this.setThreadId(b.getString("topic_id"));
        }
        if (b.containsKey("audio_url")) {
            this.setAudioAttachmentUrl(b.getString("audio_url"));
        }
        if (b.containsKey("audio_duration")) {
            String s = b.getString("audio_duration");
            if (s != null) {
                // A duration with a decimal point is taken as seconds and turned into milliseconds
                // ("2.5" becomes 2500). One without a point is also seconds ("12" becomes 12000).
                if (s.indexOf('.') >= 0) {
                    this.setAudioDuration((int) (Double.valueOf(s) * 1000));
                } else {
                    this.setAudioDuration(Integer.valueOf(s) * 1000);
                }
            }
        }
        // determine message type
        if (!TextUtils.isEmpty(this.getAudioAttachmentUrl())) {
            messageType = MessageType.AUDIO;
        } else if (b.containsKey("videos") && !TextUtils.isEmpty(b.getString("videos"))) {
            // get video string from b
            messageType = MessageType.VIDEO;
            String videoString = b.getString("videos");
            // parse video string
            Collection<AttachmentInfo> videoCollection = StreamJsonParser.parseVideoInfoString(videoString);
            this.attachPhotoCollection(videoCollection);
        } else if (b.containsKey("photos") && !TextUtils.isEmpty(b.getString("photos"))) {
            messageType = MessageType.IMAGE;
            // get photo string data
            String photoData = b.getString("photos");
            // parse it
            Collection<AttachmentInfo> photoCollection = StreamJsonParser.parsePhotoInfoString(photoData);
            // attach it to this message
            this.attachPhotoCollection(photoCollection);
            // Any is_sticker value other than "0", including a key present with a null value,
            // turns a photo message into a STICKER.
            if (b.containsKey("is_sticker") && !"0".equals(b.getString("is_sticker"))) {
                messageType = MessageType.STICKER;
            }
        } else if (b.containsKey("is_system") && !"0".equals(b.getString("is_system"))) {
            messageType = MessageType.SYSTEM;
        } else {
            messageType = MessageType.TEXT;
        }
        // Runs after every field is read, so each attachment gets this message's final id and
        // threadId.
        Collection<AttachmentInfo> media = this.getPhotoCollection();
        if (media != null && !media.isEmpty()) {
            for (AttachmentInfo p : media) {
                p.setThreadId(threadId);
                p.setMessageId(id);
            }
        }
    }

    /**
     * Alternate constructor to de-parcel the object
     *
     * @param p parcel to inflate
     */
    public MessageInfo(Parcel p) {
        this.setId(p.readString());
        this.setSmsThreadId(p.readString());
        this.setSmsType(p.readString());
        this.setSenderId(p.readString());
        this.setBody(p.readString());
        this.setSentTs(p.readLong());
        this.setThreadId(p.readString());
        this.setAudioAttachmentUrl(p.readString());
        this.setAudioDuration(p.readInt());
        // The ordinal must be one written by writeToParcel with the same MessageType constant
        // order.
        this.setMessageType(MessageType.values()[p.readInt()]);
        ArrayList<AttachmentInfo> attachedMedia = new ArrayList<AttachmentInfo>();
        p.readTypedList(attachedMedia, AttachmentInfo.CREATOR);
        this.attachPhotoCollection(attachedMedia);
    }

    /**
     * create a message object based on the data contained in the given JSONObject.
     *
     * @param data JSONObject containing message data to rip out
     */
    public MessageInfo(JSONObject data) {
        try {
            if (data.has("id")) {
                this.setId(data.getString("id"));
            }
            if (data.has("sender_id")) {
                this.setSenderId(data.getString("sender_id"));
            }
            if (data.has("send_date")) {
                // Seconds to milliseconds: 1400000000.5 becomes 1400000000500.
                this.setSentTs((long) (data.getDouble("send_date") * 1000L));
            }
            if (data.has("body")) {
                this.setBody(data.getString("body"));
            }
            if (data.has("topic_id")) {
                this.setThreadId(data.getString("topic_id"));
            }
            if (data.has("audio_url")) {
                this.setAudioAttachmentUrl(data.getString("audio_url"));
            }
            if (data.has("audio_duration")) {
                // This overload multiplies by 1000, so both 2.5 and 12 are taken as seconds,
                // giving 2500 and 12000.
                this.setAudioDuration(data.getDouble("audio_duration"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * implemented function to allow parcelability
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * implemented function to allow parcelability
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.getId());
        parcel.writeString(this.getSmsThreadId());
        parcel.writeString(this.getSmsType());
        parcel.writeString(this.getSenderId());
        parcel.writeString(this.getBody());
        parcel.writeLong(this.getSentTs());
        parcel.writeString(this.getThreadId());
        parcel.writeString(this.getAudioAttachmentUrl());
        parcel.writeInt(this.getAudioDuration());
        // A null messageType is written as TEXT, so it comes back as TEXT after unparcelling.
        parcel.writeInt(this.getMessageType() != null ? this.getMessageType().ordinal() : MessageType.TEXT.ordinal());
        Collection<AttachmentInfo> attachments = this.getPhotoCollection();
        // getPhotoCollection never returns null, so the list is always written, empty when there
        // are no attachments.
        ArrayList<AttachmentInfo> a = new ArrayList<AttachmentInfo>(attachments);
        parcel.writeTypedList(a);
    }

    /**
     * set the thread this message is attached to
     *
     * @param threadInfo a thread object
     */
    public void setThread(ThreadInfo threadInfo) {
        // threadInfo must not be null. threadId is copied from it so the stored column follows the
        // attached thread.
        this.thread = threadInfo;
        this.threadId = threadInfo.getId();
    }

    /**
     * get this object's id
     */
    @Override
    public String getId() {
        return this.id;
    }

    /**
     * get this object's sms thread id
     */
    public String getSmsThreadId() {
        return this.sms_threadId;
    }

    /**
     * get this object's sms type
     */
    public String getSmsType() {
        return this.sms_type;
    }

    /**
     * get this object's body string
     */
    public String getBody() {
        return this.body;
    }

    public long getSentTs() {
        return sentTs;
    }

    /**
     * returns the string corresponding to the id of the sender of the message.
     *
     * @return id of the message sender
     */
    public String getSenderId() {
        return this.senderId;
    }

    public String getDisplayDate() {
        // The text is built once and cached, so a later setSentTs does not change it.
        if (sentDate == null) {
            final Date sent = new Date(this.sentTs);
            sentDate = DATE_FORMAT.format(sent);
        }
        return sentDate;
    }

    public String getAudioAttachmentUrl() {
        return audioAttachmentUrl;
    }

    public void setAudioAttachmentUrl(String audioAttachmentUrl) {
        this.audioAttachmentUrl = audioAttachmentUrl;
    }

    public void setAudioDuration(int duration) {
        this.audioDuration = duration;
    }

    public void setAudioDuration(double duration) {
        this.audioDuration = (int) (1000 * duration);
    }

    public int getAudioDuration() {
        return this.audioDuration;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSentTs(long sentTs) {
        this.sentTs = sentTs;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSmsThreadId(String sms_threadId) {
        this.sms_threadId = sms_threadId;
    }

    public void setSmsType(String sms_type) {
        this.sms_type = sms_type;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public Collection<AttachmentInfo> getPhotoCollection() {

        // With no attachments, a fresh empty list is returned and not kept, so adding to it
        // attaches nothing.
        if (this.returndata != null) {
            return returndata;
        }
        return new ArrayList<>();
    }

    public String getThreadId() {
        return this.threadId;
    }

    public ThreadInfo getThread() {
        return this.thread;
    }


    public UserInfo getSender() {
        return this.sender;
    }

    public void setSender(UserInfo userInfo) {
        this.sender = userInfo;
    }


    public boolean getPending() {
        return pending;
    }

    public void setPending(boolean p) {
        pending = p;
    }

    public boolean getFailed() {
        return failed;
    }

    public void setFailed(boolean fail) {
        this.failed = fail;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * add a collection of attachment(s) to this message. this will clear any attachments already
     * attached to the message.
     *
     * @param returndata the data to add to this message
     */
    public void attachPhotoCollection(Collection<AttachmentInfo> returndata) {
        //clear old attachments
        this.returndata = returndata;
    }

    @Override
    public int hashCode() {
        // Equality and hashing use only id, so id must be set before the object is used in a
        // hash-based collection.
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MessageInfo) {
            MessageInfo photoInfo = (MessageInfo) o;
            // The other message's id must not be null.
            return photoInfo.getId().equals(this.id);
        }
        return false;
    }

    @Override
    public String toString() {
        return this.getId();
    }

    public enum MessageType {
        TEXT, AUDIO, IMAGE, VIDEO, SYSTEM, STICKER
    }
}
