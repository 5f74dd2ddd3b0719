/*
 * Maps one row of the "user" table through ORMLite and builds display names from whichever contact
 * fields are filled in. getShortName walks a fixed priority list of fields, getLongName joins
 * first and last name and falls back to getShortName, and toUserInfo copies every stored column
 * into a new UserInfo. The two hash checks compare the stored hash against one fixed constant.
 * They are only reached after a null test, because calling them on a null hash would throw a
 * NullPointerException.
 */
package com.evdavex.smugchat.info.obj.linked;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.SmugPhoneNumber;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.google.i18n.phonenumbers.NumberParseException;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.LinkedList;

/**
 * Class that stores user information from the database.
 * Not a GSON object.
 */
@DatabaseTable(tableName = "user")
public class EagerUserInfo {
    /**
     * With generatedId false the database does not assign this id, so it must be set before the
     * row is inserted.
     */
    @DatabaseField(columnName = "_id", id = true, generatedId = false)
    long id;

    @DatabaseField(columnName = "icon_url")
    String iconUrl;

    @DatabaseField(columnName = "first_name")
    String firstName;

    @DatabaseField(columnName = "last_name")
    String lastName;

    @DatabaseField(columnName = "phone")
    String phone;

    @DatabaseField(columnName = "phone_hash")
    String phoneHash;

    @DatabaseField(columnName = "email")
    String email;

    @DatabaseField(columnName = "email_hash")
    String emailHash;

    public Long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Priority is first name, last name, email, email hash, phone, phone hash, then the localized
     * USER string. A text field counts only when it is non-null and non-empty, and a hash counts
     * only when it differs from the fixed constant.
     */
    public String getShortName() {
        String ret;
        if (firstName != null && firstName.length()>0) {
            ret = firstName;
        } else if (lastName != null && lastName.length()>0) {
            ret = lastName;
        } else if (email != null && email.length()>0) {
            ret = email;
        } else if (emailHash != null && !isEmailHashEmpty()) {
            ret = emailHash;
        } else {
            // A non-empty phone that fails to parse does not fall back to the phone hash; control
            // drops through to the USER string instead.
            if (phone != null && phone.length()>0) {
                try {
                    SmugPhoneNumber num = new SmugPhoneNumber(phone);
                    // Returns early with the number as SmugPhoneNumber gives it, bypassing ret.
                    return num.getNumber();
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            } else if (phoneHash != null && !isphoneHashEmpty()) {
                return phoneHash;
            }
            SmugApplication sApp = SmugApplication.getInstance();
            ret = sApp.getResources().getString(R.string.USER);
        }
        return ret;
    }

    /**
     * Example: first "Ann" and last "Lee" build " Ann Lee", and substring(1) strips the leading
     * space to give "Ann Lee". Only last "Lee" gives "Lee". With neither name the result comes
     * from getShortName.
     */
    public String getLongName() {
        LinkedList<String> nameParts = new LinkedList<String>();

        if (firstName != null && firstName.length() > 0) {
            nameParts.add(firstName);
        }

        if (lastName != null && lastName.length() > 0) {
            nameParts.add(lastName);
        }

        String ret;
        if (nameParts.size() > 0) {
            StringBuilder sBuild = new StringBuilder();
            for (String name : nameParts) {
                sBuild.append(' ').append(name);
            }
            ret = sBuild.substring(1);
        } else {
             ret = getShortName();
        }

        return ret;
    }

    /**
     * Converts an EagerUserInfo to a UserInfo.
     * @return Returns UserInfo representation of object.
     */
    public UserInfo toUserInfo() {
        UserInfo usrInf = new UserInfo();
        // id is a primitive long, so getId() autoboxes it and toString never sees null.
        usrInf.setId(this.getId().toString());
        usrInf.setIconUrl(this.getIconUrl());
        usrInf.setFirstName(this.getFirstName());
        usrInf.setLastName(this.getLastName());
        usrInf.setEmail(this.getEmail());
        usrInf.setEmailHash(this.getEmailHash());
        usrInf.setPhone(this.getPhone());
        usrInf.setPhoneHash(this.getPhoneHash());
        return usrInf;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailHash() {
        return emailHash;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneHash() {
        return phoneHash;
    }

    public boolean isphoneHashEmpty() {
        // Only an exact match with this constant counts as empty; a null phoneHash throws here.
        return phoneHash.equals("d41d8cd98f00b204e9800998ecf8427e");
    }

    public boolean isEmailHashEmpty() {
        return emailHash.equals("d41d8cd98f00b204e9800998ecf8427e");
    }
}
