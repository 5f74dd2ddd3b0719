/*
 * Stores one string key and value pair as a row of the db_metadata table through ORMLite, with the
 * key serving as the object's id. The pair can be passed through an Android Parcel, which carries
 * the key and then the value.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MetadataInfo.DB_TABLE)
public class MetadataInfo extends InfoObject<String> {
    public static final String DB_TABLE = "db_metadata";

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MetadataInfo createFromParcel(Parcel in) {
            return new MetadataInfo(in);
        }

        public MetadataInfo[] newArray(int size) {
            return new MetadataInfo[size];
        }
    };

    @DatabaseField(columnName = Columns.KEY)
    String key;

    @DatabaseField(columnName = Columns.VALUE)
    String value;

    /**
     * No-argument constructor for ORMLite, which creates the object first and then fills the
     * annotated fields from the row.
     */
    MetadataInfo() {
    }

    public MetadataInfo(String inKey, String inValue) {
        key = inKey;
        value = inValue;
    }

    public MetadataInfo(Parcel p) {
        key = p.readString();
        value = p.readString();
    }

    /**
     * Creates an entry whose value is null until setValue is called.
     */
    public MetadataInfo(String key) {
        this(key, null);
    }

    public String getId() {
        return key;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(key);
        parcel.writeString(value);
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public interface Columns {
        String KEY = "key";
        String VALUE = "val";
    }
}
