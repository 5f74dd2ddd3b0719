/*
 * Maps one conversation summary in the inbox_rows table through ORMLite: a string primary key, the
 * latest message and its sender, the participants' icon, name and phone lists, and whether the
 * conversation is SMS, SMUG or MIX. The two timestamps are Long columns, but callers read and set
 * them as decimal strings, and the type is read and set by its enum name. writeToParcel and the
 * Parcel constructor copy every column in one fixed order, so a row can be handed between
 * components.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "inbox_rows")
public class InboxRow extends InfoObject<String> {
	
	
	public enum ConversationType{ SMS, SMUG, MIX}
	
	// db keys
	public static final String DB_THREAD_ID 		= "_id";
	public static final String DB_SMS_ID 			= "sms_thread_id";
	public static final String DB_THREAD_SINCE 		= "latest_view";
	public static final String DB_MESS_ID 			= "last_message_id";
	public static final String DB_DELIVERY 			= "message_ts";
	public static final String DB_BODY 				= "message";
	public static final String DB_SENDER_ID 		= "last_sender_id";
	public static final String DB_SENDER_ICON 		= "last_sender_icon";
	public static final String DB_ICON_LIST 		= "user_icon_list";
	public static final String DB_NAME_LIST 		= "user_name_list";
	public static final String DB_PHONE_LIST 		= "user_phone_list";
	public static final String DB_THREAD_TYPE		= "message_type";
	public static final String DB_TABLE				= "inbox_rows";
	
	/**
	 * id = true makes this string the primary key, supplied by the caller rather than generated by
	 * the database.
	 */
	@DatabaseField(columnName = DB_THREAD_ID, 		id = true	)
	public 	String id;
	@DatabaseField(columnName = DB_THREAD_SINCE					)
	public 	Long lastView;
	@DatabaseField(columnName = DB_SMS_ID					)
	public 	String smsThreadId;
	@DatabaseField(columnName = DB_MESS_ID					)
	public 	String latestMessageId;
	@DatabaseField(columnName = DB_DELIVERY					)
	public 	Long latestMessageDelivered;
	@DatabaseField(columnName = DB_BODY					)
	public 	String content;
	@DatabaseField(columnName = DB_SENDER_ID					)
	public 	String senderId;
	@DatabaseField(columnName = DB_SENDER_ICON					)
	public 	String senderIcon;
	@DatabaseField(columnName = DB_ICON_LIST					)
	public 	String userIconList;
	@DatabaseField(columnName = DB_NAME_LIST					)
	public 	String userNameList;
	@DatabaseField(columnName = DB_PHONE_LIST					)
	public 	String userPhoneList;
	/**
	 * ENUM_STRING stores the constant's name, such as SMUG, so reordering ConversationType
	 * constants leaves stored rows readable, but renaming one does not.
	 */
	@DatabaseField(columnName = DB_THREAD_TYPE					,dataType=DataType.ENUM_STRING)
	public 	ConversationType type;
	

	public InboxRow() {
	}
	
	public InboxRow(Parcel source) {
		
		// Reads in the exact order writeToParcel writes; the last string goes through
		// ConversationType.valueOf, which throws IllegalArgumentException for a name it doesn't
		// know.
		id = (source.readString());
		lastView = (source.readLong());
		smsThreadId = (source.readString());
		latestMessageId = (source.readString());
		latestMessageDelivered = (source.readLong());
		content = (source.readString());
		senderId = (source.readString());
		senderIcon = (source.readString());
		userIconList = (source.readString());
		userNameList = (source.readString());
		userPhoneList = (source.readString());
		type = ConversationType.valueOf(source.readString());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<InboxRow> CREATOR = new Parcelable.Creator<InboxRow>() {
		@Override
		public InboxRow createFromParcel(Parcel source) {
			return new InboxRow(source);
		}

		@Override
		public InboxRow[] newArray(int i) {
			return new InboxRow[i];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeLong(lastView);
		dest.writeString(smsThreadId);
		dest.writeString(latestMessageId);
		dest.writeLong(latestMessageDelivered);
		dest.writeString(content);
		dest.writeString(senderId);
		dest.writeString(senderIcon);
		dest.writeString(userIconList);
		dest.writeString(userNameList);
		dest.writeString(userPhoneList);
		// The type goes out as its enum name, e.g. MIX, matching the valueOf call on the reading
		// side.
		dest.writeString(type.toString());
	}
	
	@Override
	public String getId() {
		return this.id;
	}
	
	public String getlastView() {
		// String.valueOf picks its Object overload for a Long, so 1500 gives "1500" and a null
		// timestamp gives "null".
		return String.valueOf(this.lastView);
	}
	public String getSmsThreadId() {
		return this.smsThreadId;
	}
	
	public String getLatestMessageId() {
		return latestMessageId;
	}
	
	public String getLatestMessageDelivered() {
		return String.valueOf(this.latestMessageDelivered);
	}
	
	public String getContent() {
		return this.content;
	}
	
	public String getsenderId() {
		return this.senderId;
	}
	
	public String getsenderIcon() {
		return this.senderIcon;
	}
	
	public String getuserIconList() {
		return this.userIconList;
	}
	
	public String getuserNameList() {
		return this.userNameList;
	}
	
	public String getuserPhoneList() {
		return this.userPhoneList;
	}
	
	public String getType(){
		// Returns the enum name, e.g. SMS, since ConversationType keeps the default toString.
		return this.type.toString();
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setlastView(String lastview){
		// Long.parseLong needs a decimal long string: "1500" stores 1500, while any other text
		// throws NumberFormatException and leaves the old value in place.
		this.lastView = Long.parseLong(lastview);
	}

	public void setSmsThreadId(String smsThreadId) {
		this.smsThreadId = smsThreadId;
	}
	
	public void setLatestMessageId(String latestMessageId) {
		this.latestMessageId = latestMessageId;
	}
	
	public void setlatestMessageDelivered(String latestMessageDelivered) {
		// Parses the same way as setlastView and throws NumberFormatException for non-numeric
		// text.
		this.latestMessageDelivered = Long.parseLong(latestMessageDelivered);
	}
	
	public void setcontent(String content) {
		this.content = content;
	}
	
	public void setsenderId(String senderId) {
		this.senderId = senderId;
	}
	
	public void setsenderIcon(String senderIcon) {
		this.senderIcon = senderIcon;
	}
	
	public void setuserIconList(String userIconList) {
		this.userIconList = userIconList;
	}
	
	public void setuserNameList(String userNameList) {
		this.userNameList = userNameList;
	}
	
	public void setuserPhoneList(String userPhoneList) {
		this.userPhoneList = userPhoneList;
	}
	
	public void setType(String type){
		// valueOf matches enum names exactly and case-sensitively: "SMUG" works, while "smug"
		// throws IllegalArgumentException.
		this.type = ConversationType.valueOf(type);
	}
	
	
}
