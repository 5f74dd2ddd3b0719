/*
 * Holds one chat user's identity and contact details. ORMLite persists it in the user table,
 * Android passes it between components as a Parcelable, and server JSON fills it through loadJson.
 * The constructors, loadJson and the setters for id, names, phone, email and their hashes all set
 * displayNameDirty, so getDisplayName rebuilds its cached name on its next call. getDisplayName,
 * getShortName and getLongName each take the first non-empty field in a fixed order and format it
 * with app string resources, so SmugApplication's instance must exist before they run. Equality
 * and hashing use only the id.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.google.i18n.phonenumbers.NumberParseException;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the most important fields on this object is id.
 * This is the unique identifier for a single user.
 */

@DatabaseTable(tableName = UserInfo.TABLE_NAME)
public class UserInfo extends InfoObject<String> {

    /**
     * These column names are used by the annotations below, and because they are public, query
     * code can use them too.
     */
    public static final String TABLE_NAME = "user";
    public static final String FIRST_NAME_FIELD = "first_name";
    public static final String LAST_NAME_FIELD = "last_name";
    public static final String PHONE_FIELD = "phone";
    public static final String PHONE_HASH_FIELD = "phone_hash";
    public static final String EMAIL_FIELD = "email";
    public static final String EMAIL_HASH_FIELD = "email_hash";
    public static final String ICON_URL_FIELD = "icon_url";


    /**
     * Sorts users by display name, ignoring case, so "alice" comes before "Bob". Each comparison
     * may build and cache the display name of both users, which needs app resources.
     */
    public static final Comparator<UserInfo> ALPHA_SORT = new Comparator<UserInfo>() {
        @Override
        public int compare(UserInfo lhs, UserInfo rhs) {
            return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
        }
    };

    /**
     * With useGetSet, ORMLite reads and writes every column through the getters and setters. A row
     * loaded from the database therefore runs the setters and marks the display name dirty.
     */
    @DatabaseField(columnName = BaseColumns._ID, id = true, useGetSet = true)
    private String id;

    @DatabaseField(columnName = FIRST_NAME_FIELD, useGetSet = true)
    private String firstName;

    @DatabaseField(columnName = LAST_NAME_FIELD, useGetSet = true)
    private String lastName;

    @DatabaseField(columnName = EMAIL_FIELD, useGetSet = true)
    private String email;

    @DatabaseField(columnName = PHONE_FIELD, useGetSet = true)
    private String phone;

    @DatabaseField(columnName = ICON_URL_FIELD, useGetSet = true)
    private String iconUrl;

    @DatabaseField(columnName = PHONE_HASH_FIELD, useGetSet = true)
    private String phoneHash;

    @DatabaseField(columnName = EMAIL_HASH_FIELD, useGetSet = true)
    private String emailHash;

    /**
     * This flag starts false, but displayName starts null, so the empty check in getDisplayName
     * still forces the first build.
     */
    private boolean displayNameDirty;
    /**
     * This flag has no column and is not parcelled, so it is lost on save or parcel and is true
     * again on reload.
     */
    private boolean aliveToTheThread = true;

    /**
     * The timestamp, threadId and cached displayName live only in memory: they are neither stored
     * in the database nor written to the parcel.
     */
    private long timestamp;

    /**
     * Starts as an empty string rather than null, so callers can compare it without a null check
     * until it is set.
     */
    private String threadId = "";

    private String displayName;


    public UserInfo() {
    }


    /**
     * Creates a new UserInfo from the fields present in the given JSON object.
     */
    public UserInfo(JSONObject obj) {
        // Only keys present in the JSON are assigned, so fields missing from the JSON stay null.
        loadJson(obj);
    }

    /**
     * Copy constructor.  Copy all data from the give UserInfo
     */
    public UserInfo(UserInfo obj) {
        // Only the persisted fields are copied. The thread id, timestamp, alive flag and cached
        // name take their defaults in the copy.
        id = obj.getId();
        firstName = obj.getFirstName();
        lastName = obj.getLastName();
        email = obj.getEmail();
        phone = obj.getPhone();
        iconUrl = obj.getIconUrl();
        phoneHash = obj.getPhoneHash();
        emailHash = obj.getEmailHash();
        displayNameDirty = true;
    }

    /**
     * Restores a UserInfo from a parcel, normalizing the phone number.
     */
    public UserInfo(Parcel p) {
        // The read order must match the write order in writeToParcel exactly, or every following
        // field shifts by one.
        id = p.readString();

        firstName = p.readString();
        lastName = p.readString();
        email = p.readString();
        phone = p.readString();

        iconUrl = p.readString();

        phoneHash = p.readString();
        emailHash = p.readString();

        displayNameDirty = true;

        // The phone is normalised through SmugPhoneNumber. If parsing fails, the phone becomes
        // null, so naming falls through to the phone hash, then the email.
        try {
            SmugPhoneNumber fixer = new SmugPhoneNumber(phone);
            phone = fixer.getNumber();
        } catch (NumberParseException e) {
            phone = null;
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the read order in the Parcel constructor.
        parcel.writeString(id);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(email);
        parcel.writeString(phone);
        parcel.writeString(iconUrl);
        parcel.writeString(phoneHash);
        parcel.writeString(emailHash);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is also false for null, so equals(null) returns false.
        if (!(obj instanceof UserInfo)) {
            return false;
        }
        // Identity is the id alone; when this id is null the result is false.
        return id != null && id.equals(((UserInfo) obj).getId());
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing the same id.
        return id.hashCode();
    }


    /**
     * Delegates to the Parcel constructor, so unparcelled users get their phone normalised.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel p) {
            return new UserInfo(p);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Each key is assigned only if present. A JSONException on any key skips the remaining keys,
     * but the fields already assigned keep their new values.
     */
    public void loadJson(JSONObject obj) {
        try {
            if (obj.has("id")) {
                id = obj.getString("id");
            }
            if (obj.has("phone")) {
                phone = obj.getString("phone");
            }
            if (obj.has("email")) {
                email = obj.getString("email");
            }
            if (obj.has("phone_hash")) {
                phoneHash = obj.getString("phone_hash");
            }
            if (obj.has("email_hash")) {
                emailHash = obj.getString("email_hash");
            }
            if (obj.has("first_name")) {
                firstName = obj.getString("first_name");
            }
            if (obj.has("last_name")) {
                lastName = obj.getString("last_name");
            }
            if (obj.has("image_url")) {
                // The JSON key image_url maps to iconUrl. The icon does not feed any name, so this
                // setter leaves the dirty flag alone.
                setIconUrl(obj.getString("image_url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs after the catch, so even a partial load invalidates the cached name.
        displayNameDirty = true;
    }


    @Override
    public String getId() {
        return id;
    }

    public void setId(String newId) {
        id = newId;
        displayNameDirty = true;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String newName) {
        firstName = newName;
        displayNameDirty = true;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String newName) {
        lastName = newName;
        displayNameDirty = true;
    }

    public String getThreadId() {
        return threadId;
    }

    /**
     * The thread id plays no part in naming, so the dirty flag is not touched.
     */
    public void setThreadId(String newId) {
        threadId = newId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String newEmail) {
        email = newEmail;
        displayNameDirty = true;
    }

    public String getEmailHash() {
        return emailHash;
    }


    public void setEmailHash(String newEmail_hash) {
        emailHash = newEmail_hash;
        displayNameDirty = true;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String newPhone) {
        phone = newPhone;
        displayNameDirty = true;
    }

    public String getPhoneHash() {
        return phoneHash;
    }


    public void setPhoneHash(String newPhone_hash) {
        phoneHash = newPhone_hash;
        displayNameDirty = true;
    }

    public void setTimeStamp(long ts) {
        timestamp = ts;
    }

    public long getTimeStamp() {
        return timestamp;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String url) {
        iconUrl = url;
    }

    public void setAlive(boolean isAlive) {
        aliveToTheThread = isAlive;
    }

    public boolean getAlive() {
        return aliveToTheThread;
    }

    /**
     * Returns the cached name unless it is dirty or empty. Otherwise it rebuilds the name in this
     * priority: first plus last name, first name, phone, phone hash, email, email hash, then a
     * generic user string. For example, first "Ann" with last "Lee" gives "Ann Lee". No first name
     * but phone "+15551234" gives USERINFO_SC_PHONE formatted with that phone. A last name alone
     * is skipped here.
     */
    public String getDisplayName() {
        if (!displayNameDirty && !TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        if (firstName != null && firstName.length() > 0) {
            if (lastName != null && lastName.length() > 0) {
                displayName = String.format("%s %s", firstName, lastName);
            } else {
                displayName = firstName;
            }
        } else {
            if (phone != null && phone.length() > 0) {
                displayName = String.format(SmugApplication.getInstance().getResources().getString(R.string.USERINFO_SC_PHONE), phone);
            } else if (phoneHash != null && !isphoneHashEmpty()) {
                displayName = String.format(SmugApplication.getInstance().getResources().getString(R.string.USERINFO_SC_PHONE), phoneHash);
            } else if (email != null && email.length() > 0) {
                displayName = String.format(SmugApplication.getInstance().getResources().getString(R.string.USERINFO_SC_EMAIL), email);
            } else if (emailHash != null && !isEmailHashEmpty()) {
                displayName = String.format(SmugApplication.getInstance().getResources().getString(R.string.USERINFO_SC_EMAIL), emailHash);
            } else {
                displayName = SmugApplication.getInstance().getResources().getString(R.string.USERINFO_SC_USER);
            }
        }
        // Cleared only after displayName is assigned, so the next call can use the cache.
        displayNameDirty = false;

        return displayName;
    }

    /**
     * Not cached, and rebuilt on every call. Unlike getDisplayName, it uses a last name alone
     * before the contact fields and formats with the USER_*_FORMATTED and ANONYMOUS_USER strings.
     * For example, first null and last "Lee" gives "Lee".
     */
    public String getShortName() {
        if (firstName != null && firstName.length() > 0) {
            return firstName;
        } else if (lastName != null && lastName.length() > 0) {
            return lastName;
        } else if (phone != null && phone.length() > 0) {
            return String.format(SmugApplication.getInstance().getResources().getString(R.string.USER_PHONE_FORMATTED), phone);
        } else if (phoneHash != null && !isphoneHashEmpty()) {
            return String.format(SmugApplication.getInstance().getResources().getString(R.string.USER_PHONE_FORMATTED), phoneHash);
        } else if (email != null && email.length() > 0) {
            return String.format(SmugApplication.getInstance().getResources().getString(R.string.USER_EMAIL_FORMATTED), email);
        } else if (emailHash != null && !isEmailHashEmpty()) {
            return String.format(SmugApplication.getInstance().getResources().getString(R.string.USER_EMAIL_FORMATTED), emailHash);
        } else {
            return SmugApplication.getInstance().getResources().getString(R.string.ANONYMOUS_USER);
        }
    }

    /**
     * Builds "first last" when both are present, otherwise whichever name exists, and otherwise
     * falls back to getShortName for contact or anonymous text.
     */
    public String getLongName() {
        if (firstName != null && firstName.length() > 0) {
            if (lastName != null && lastName.length() > 0) {
                return String.format("%s %s", firstName, lastName);
            } else {
                return firstName;
            }
        } else if (lastName != null && lastName.length() > 0) {
            return lastName;
        }
        return getShortName();
    }

    // MD5 of the empty string marks a hash of no value
    public boolean isphoneHashEmpty() {
        if (phoneHash.equals("d41d8cd98f00b204e9800998ecf8427e"))
            return true;
        return false;
    }

    /**
     * Dereferences emailHash directly, so callers must check it for null first.
     */
    public boolean isEmailHashEmpty() {
        if (emailHash.equals("d41d8cd98f00b204e9800998ecf8427e"))
            return true;
        return false;
    }

}
