/*
 * Declares the permission string for this package's cloud-to-device messages.
 */
package com.evdavex.smugchat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evdavex.smugchat.permission.C2D_MESSAGE";
    }
}
