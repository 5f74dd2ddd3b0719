/*
 * Holds app-wide constants: an activity request code, distinct integer ids for ad networks, and
 * string ids for external services. FB_APP_ID alone is not final, so it can be reassigned at
 * runtime.
 */
package com.evdavex.smugchat.lib;

public final class ARConstants {
	
    public static String FB_APP_ID = "YOUR_FB_APP_ID";

    public static final int ACTIVITY_SHARE = 6969;

    public static final String appStoreUrl = "http://bit.ly/1n9UtB6";
    
    // ADS GENERAL 
    public final static int VUNGLE = 555;
    public final static int ADCOLONY = 556;
    public final static int BRIGHTROLL = 557;
    public final static int YUME = 558;
    public final static int TREMOR = 559;
    public final static int ADMARVEL = 560;

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    //BRIGHTROLL
    public final static int BrightrollSiteIdTab = 0; //android tablet 
    public final static int BrightrollSiteId = 0; //android 

    //TREMOR VIDEO
    public final static String TremorId = "YOUR_TREMOR_ID"; 
    
}
