/*
 * Records that one user is blocked in one thread, as an ORMLite row in user_block that can also
 * travel in a Parcel. The constructor that reads a Parcel must read fields in the same order
 * writeToParcel writes them: id, then user, then thread.
 */
package com.evdavex.smugchat.info.obj.relation;

import android.os.Parcel;
import android.os.Parcelable;

import com.evdavex.smugchat.info.obj.InfoObject;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Class to represent whether a specific user is blocked in a specific thread.
 */
@DatabaseTable(tableName = BlockedUser.TABLE_NAME)
public class BlockedUser extends InfoObject<Integer> {

    public static final String TABLE_NAME = "user_block";
    public static final String ID_FIELD = "_id";
    public static final String USER_FIELD = "user_id";
    public static final String THREAD_FIELD = "thread_id";

    /**
     * Assigned by the database on insert, so it stays 0 on objects built in code until they are
     * saved.
     */
    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    int id;

    /**
     * uniqueCombo on both foreign columns allows each user and thread pair to appear at most once
     * in the table.
     */
    @DatabaseField(foreign = true, columnName = USER_FIELD, uniqueCombo = true)
    UserInfo user;

    @DatabaseField(foreign = true, columnName = THREAD_FIELD, uniqueCombo = true)
    ThreadInfo thread;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public BlockedUser() {

    }

    public BlockedUser(ThreadInfo thread, UserInfo user) {
        this.user = user;
        this.thread = thread;
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Reads in the write order id, user, thread; changing one side without the other mixes up the
     * fields.
     */
    public BlockedUser(Parcel parcel) {
        id = parcel.readInt();
        user = parcel.readParcelable(UserInfo.class.getClassLoader());
        thread = parcel.readParcelable(ThreadInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeParcelable(user, 0);
        parcel.writeParcelable(thread, 0);
    }

    /**
     * Android finds this static CREATOR field by name to rebuild BlockedUser objects from a
     * Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public BlockedUser createFromParcel(Parcel parcel)
        {
            return new BlockedUser(parcel);
        }
        public BlockedUser[] newArray(int size)
        {
            return new BlockedUser[size];
        }
    };

    public ThreadInfo getThread() {
        return thread;
    }

    public UserInfo getUser() {
        return user;
    }
}
