/*
 * Links a user to a thread as an ORMLite row in thread_user, and lets the link be passed in a
 * Parcel. The identity returned by getId and the test in equals are both built from the thread and
 * user, not from the generated _id column. Both therefore need thread and user to be set.
 */
package com.evdavex.smugchat.info.obj.relation;

import android.os.Parcel;
import android.os.Parcelable;

import com.evdavex.smugchat.info.obj.InfoObject;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.jetbrains.annotations.Nullable;

/**
 * Class to represent which users are in which threads.
 */
@DatabaseTable(tableName = ThreadUser.TABLE_NAME)
public class ThreadUser extends InfoObject<String> {
    public static final String TABLE_NAME = "thread_user";
    public static final String USER_COL = "user_id";
    public static final String THREAD_COL = "thread_id";

    @DatabaseField(columnName = "_id", generatedId = true)
    public Integer id;

    @DatabaseField(columnName = USER_COL, foreign = true, uniqueCombo = true)
    public UserInfo user;

    /**
     * Together with the user column's uniqueCombo, this keeps each thread and user pair to a
     * single row.
     */
    @DatabaseField(columnName = THREAD_COL, foreign = true, uniqueCombo = true)
    public ThreadInfo thread;

    public ThreadUser() {
        super();
    }

    public ThreadUser(ThreadInfo thread, UserInfo user) {
        this.thread = thread;
        this.user = user;
    }

    /**
     * Only user and thread are carried, in that order, so a copy read from a Parcel has id null.
     */
    public ThreadUser(Parcel parcel) {
        user = parcel.readParcelable(UserInfo.class.getClassLoader());
        thread = parcel.readParcelable(ThreadInfo.class.getClassLoader());
    }

    @Override
    public String getId() {
        // Example: thread id "t1" and user id "u2" give "t1_|_u2". A null thread or user throws a
        // NullPointerException.
        return thread.getId() + "_|_" + user.getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(user, 0);
        parcel.writeParcelable(thread, 0);
    }

    public static Parcelable.Creator<ThreadUser> CREATOR = new Parcelable.Creator<ThreadUser>() {

        @Nullable
        @Override
        public ThreadUser createFromParcel(Parcel parcel) {
            return new ThreadUser(parcel);
        }

        @Override
        public ThreadUser[] newArray(int size) {
            return new ThreadUser[size];
        }
    };

    /**
     * Convenience method.
     * @return Returns the id of the associated ThreadInfo.
     */
    public String getThreadId() {
        // Throws a NullPointerException if thread was never set.
        return thread.getId();
    }

    public ThreadInfo getThread() {
        return thread;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setThread(ThreadInfo thread) {
        this.thread = thread;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    @Override
    public boolean equals(Object o) {
        // True only when this object's thread and user are both non-null and each equals the other
        // object's thread and user.
        return (o instanceof ThreadUser)
                && (this.thread != null && this.thread.equals(((ThreadUser) o).getThread()))
                && (this.user != null && this.user.equals(((ThreadUser) o).getUser()));
    }
}
