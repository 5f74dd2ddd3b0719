/*
 * Keeps app-wide state for the chat client in one Application object, reachable through the static
 * instance that onCreate sets. Most getters build their helper on the first call and reuse it. The
 * network spool and the database spool's serial runner both run on one shared thread pool, and the
 * user object and the file cache are built on that network spool. Small settings are read from and
 * written to one named SharedPreferences file, and each write is committed at once. Progress for
 * inbox loading, contact loading and media uploads goes out as local broadcasts, and the final
 * inbox notice is delayed through a Handler.
 */
package com.evdavex.smugchat;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.mailman.MediaUploadService;
import com.evdavex.smugchat.net.FileCache;
import com.evdavex.smugchat.net.NetworkSpool;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.ui.adapter.LocaleAdapter;
import com.evdavex.smugchat.util.AdManager;
import com.evdavex.smugchat.util.ComputeMD5;
import com.evdavex.smugchat.util.SerialTaskRunner;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SmugApplication extends Application implements MediaUploadService.MediaUploadTracker
{
    /**
     * Key in the shared prefs file for the last inbox check time, stored as a long;
     * clearLoadingValues resets it to 0.
     */
    public static final String     LAST_CHECK_MESSAGES_PREF    = "SmugChat.inbox.timestamp";

    /**
     * Mode 0 is the private mode passed to every getSharedPreferences call here.
     */
    public static final int PREFS_MODE = 0;
    public static final String POINTS_PREF = "SmugChat.user.points";
    public static final String SHARED_PREFS = "SmugChat.prefs";
    public static final String USERINFO_PREF ="SmugChat.userinfo.item";
    public static final String SESSION_PREF = "Session.token";
    public static final String TOTAL_HASHED_CONTACTS = "SmugChat.userinfo.totalcontacts";
    public static final String SARAH_BOT = "SmugChat.sarah.bot";
    public static final String NUMBER_OF_PHONES = "SmugChat.userinfo.contactphonenum";
    public static final String NUMBER_OF_EMAILS = "SmugChat.userinfo.contactemailnum";
    public static final String SECONDARY_CONTACT = "my.secondary.contact.names";

    /**
     * Assigned in onCreate, so it stays null for anything that asks before the Application has
     * been created.
     */
    private static SmugApplication instance = null;

    /**
     * Contact values merged in by addContactValues; getContactValues hands out a copy, so callers
     * can iterate without holding this map's lock.
     */
    private final Map<String, String>       mUserValueHash              = Collections.synchronizedMap(new HashMap<String, String>());
    private String                          mUserCountry;
    private FileCache                       mFileCache;
    private SmugUser operator;
    private DbHelper                        db;
    private DbSpool                         dbSpool;
    private NetworkSpool          networkSpool;
    private Picasso                         picasso;
    private Picasso.Builder                 picassoBuilder;

    /**
     * Built once by getAvailablePhoneLocales; its entry at index 0 is null.
     */
    private List<LocaleAdapter.PhoneLocale> cachedLocales               = null;
    /**
     * Maps isoCountry to locale; filled from cachedLocales on the first lookup.
     */
    private HashMap<String, LocaleAdapter.PhoneLocale>    localeLookupMap             = null;
    private ScheduledThreadPoolExecutor    threadPool;
    /**
     * Set by updateInboxTotal; updateInboxProgress compares each loaded count against it to find
     * the last message.
     */
    private int inboxTotalCount;

    private boolean contactsLoaded;
    private boolean inboxLoaded;


    /**
     * Entries are keyed by the country code and the raw number. Holds up to 4000 parsed numbers.
     */
    private LruCache<String, Phonenumber.PhoneNumber> formattedNumberCache = new LruCache<String, Phonenumber.PhoneNumber>(4000);

    /**
     * Last clamped progress per attachment; lookups depend on AttachmentInfo's equals and
     * hashCode.
     */
    private HashMap<AttachmentInfo, Double>         mMediaUploadProgressMap     = new HashMap<AttachmentInfo, Double>();
    private final static String TAG = SmugApplication.class.getSimpleName();

    /**
     * Returns null until onCreate has run.
     */
    public static SmugApplication getInstance() {
        return instance;
    }

    /**
     * Looks only at the first entry of the running task list, which is the foreground task, and
     * compares its top activity's package with the app's fixed package name; a null context, an
     * empty list or a null component gives false.
     */
    public static boolean isApplicationRunning(Context pContext) {

        if (pContext != null) {

            ActivityManager lActivityManager = (ActivityManager) pContext.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> lRunningTaskInfoList = lActivityManager.getRunningTasks(Integer.MAX_VALUE);

            if (lRunningTaskInfoList != null && !lRunningTaskInfoList.isEmpty()) {
                ComponentName lTopComponentName = lRunningTaskInfoList.get(0).topActivity;
                if (lTopComponentName != null) {
                    String lTopPackageName = lTopComponentName.getPackageName();
                    if (lTopPackageName != null && lTopPackageName.equals("com.evdavex.smugchat")) {
                        // App is in the foreground
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Works like isApplicationRunning but compares the top activity's fully qualified class name,
     * ignoring case; an empty classname always gives false.
     */
    public static boolean isActivityRunning(Context context,String classname) {

        if (context != null) {

            ActivityManager lActivityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> lRunningTaskInfoList = lActivityManager.getRunningTasks(Integer.MAX_VALUE);

            if (lRunningTaskInfoList != null && !lRunningTaskInfoList.isEmpty()) {
                ComponentName lTopComponentName = lRunningTaskInfoList.get(0).topActivity;
                if (lTopComponentName != null) {
                    String re = lTopComponentName.getClassName();
                    if (!classname.isEmpty() && re != null && re.equalsIgnoreCase(classname)) {
                        // activity is running
                        return true;
                    }
                }
            }
        }

        return false;
    }

    
    @Override
    public void onCreate()
    {
        // The handler must exist before updateInboxProgress or clearLoadingValues run, because
        // both use it with no null check; it is bound to the thread that runs onCreate.
        super.onCreate();
        handler = new Handler();
        // Once this is set, getInstance works from any component that starts after the
        // Application.
        instance = this;
        // prerollCompleted loops over adVideoFinishedHandlers with no null check, so these
        // collections are created here before any ad code can run.
        adNetworkHandlers = new ArrayList<Handler>();
        adVideoFinishedHandlers = new ArrayList<Handler>();
        vidWatchedMap = new HashMap<String, Boolean>();
        currentPrerollContext = null;
        currentPrerollDoneUrl = null;
    }

    
	public SharedPreferences getApplicationPreferences(){
		return getSharedPreferences(SHARED_PREFS, PREFS_MODE);
	}
	
	/**
	 * Chooses the editor method by the value's runtime type; any other type, or null, matches no
	 * branch, so the commit writes nothing for that key. commit blocks until the file is written.
	 */
	public void setApplicationPreference(String key, Object value){
		SharedPreferences.Editor e = getApplicationPreferences().edit();
		
		if (value instanceof String){
			e.putString(key, (String)value);
		}
		else if (value instanceof Integer){
			e.putInt(key, (Integer)value);
		}
		else if (value instanceof Boolean){
			e.putBoolean(key, (Boolean)value);
		}
		else if (value instanceof Float){
			e.putFloat(key, (Float)value);
		}
		else if (value instanceof Long){
			e.putLong(key, (Long)value);
		}
		
		e.commit();
	}
	
	/**
	 * Removes every key in the app prefs file, including the session token, saved country, self id
	 * and hashed contacts.
	 */
	public void clearAllPreferences(){
		SharedPreferences.Editor e = getApplicationPreferences().edit();
		e.clear();
		e.commit();
	}

	
	public String getStringPreference(String key,String defaultVal){
		return getApplicationPreferences().getString(key, defaultVal);
	}

	public Boolean getBooleanPreference(String key,boolean defaultVal){
		return getApplicationPreferences().getBoolean(key, defaultVal);
	}
	
	public Long getLongPreference(String key,long defaultVal){
		return getApplicationPreferences().getLong(key, defaultVal);
	}
	
	
    public NetworkSpool getNetworkSpool()
    {

        if (networkSpool == null)
        {
            networkSpool = new NetworkSpool(getThreadPool());
        }
        return networkSpool;
    }
	
	/**
	 * Prefers the session held in memory by the user object and falls back to the token saved
	 * under SESSION_PREF; returns null when neither is set.
	 */
	public String getSessionToken(){
		String sess_token = getSmugUser().getCurrentSession();
		if (sess_token ==null){
			sess_token = getSharedPreferences(SHARED_PREFS, PREFS_MODE).getString(SESSION_PREF, null);
		}
		return sess_token;
	}
	
	public String getSecondaryContact(){
	    return getSharedPreferences(SHARED_PREFS, PREFS_MODE).getString(SECONDARY_CONTACT, null);
	}
	
	public void setSecondaryContact(String emailphone){
	    getSharedPreferences(SHARED_PREFS, PREFS_MODE).edit().putString(SECONDARY_CONTACT, emailphone).commit();
	}
	
	public String getSarahBot(){
	    return getSharedPreferences(SHARED_PREFS, PREFS_MODE).getString(SARAH_BOT, null);
	}
	
	public void setSarahBot(String idnum){
	    getSharedPreferences(SHARED_PREFS, PREFS_MODE).edit().putString(SARAH_BOT, idnum).commit();
	}
	
	public void setTotalContacts(String idnum){
	    getSharedPreferences(SHARED_PREFS, PREFS_MODE).edit().putString(TOTAL_HASHED_CONTACTS, idnum).commit();
	}
	
	/**
	 * A plain substring test: the MD5 of idnum, from ComputeMD5, is searched for in the single
	 * string stored under TOTAL_HASHED_CONTACTS. A null or empty id returns false before anything
	 * is hashed.
	 */
	public boolean existsInContactHash(String idnum){
	    if (idnum == null || idnum.equals("")){
	        return false;
	    }
	    
        String user = getSharedPreferences(SHARED_PREFS, PREFS_MODE).getString(TOTAL_HASHED_CONTACTS, "");
        return  user.contains(ComputeMD5.compute(idnum));
	}
	
	/**
	 * The prefs key is the caller's name argument and the count is saved as a string;
	 * getTotalContactsFoundCount reads it back with the same name.
	 */
	public void insertTotalContactsFoundCount(String num,String name){
	    getSharedPreferences(SHARED_PREFS, PREFS_MODE).edit().putString(name, num).commit();
	}
	
	
	public String getSavedCountry(){
	    return getSharedPreferences(SHARED_PREFS, PREFS_MODE).getString("COUNTRY", "");
	}
	
	
	public void setSavedCountry(String name){
	    getSharedPreferences(SHARED_PREFS, PREFS_MODE).edit().putString("COUNTRY", name).commit();
	}
	
    /**
     * Returns 0 when the key is missing or empty; a stored value that is not a decimal integer
     * makes parseInt throw NumberFormatException.
     */
    public int getTotalContactsFoundCount(String name){
        int totalnum = 0;
        String items =  getSharedPreferences(SHARED_PREFS, PREFS_MODE).getString(name, ""); 

        if (!items.equals("")){
            totalnum = Integer.parseInt(items);
        }
        
        return totalnum;
    }
	
	public void setLastInboxCheckedTime(long lastInboxCheckedTime){
	    getSharedPreferences(SHARED_PREFS, PREFS_MODE).edit().putLong(LAST_CHECK_MESSAGES_PREF, lastInboxCheckedTime).commit();
	}
	
	public void setSelfId(String id){
	    getSharedPreferences(SHARED_PREFS, PREFS_MODE).edit().putString("SELFID", id).commit();
	}
	
	

	public String getSelfId(){
	    return getSharedPreferences(SHARED_PREFS, PREFS_MODE).getString("SELFID","");
	}
	
	public void setAdKey(String id){
        getSharedPreferences(SHARED_PREFS, PREFS_MODE).edit().putString("ADKEY", id).commit();
	}

    public String getAdKey(){
        return getSharedPreferences(SHARED_PREFS, PREFS_MODE).getString("ADKEY","");
    }
    
    public void setAdTime(String id){
        getSharedPreferences(SHARED_PREFS, PREFS_MODE).edit().putString("ADTIME", id).commit();
    }

    public String getAdTime(){
        return getSharedPreferences(SHARED_PREFS, PREFS_MODE).getString("ADTIME","");
    }
    
	/**
	 * Created on first use with the shared network spool; getSessionToken and getLatestLoginTime
	 * both go through here.
	 */
	public SmugUser getSmugUser()
	{
		if (operator == null)
		{
			operator = new SmugUser(getNetworkSpool());
		}
		return operator;
	}
	
	/**
	 * Gets a helper from OpenHelperManager again whenever the cached one is missing or has been
	 * closed.
	 */
	public DbHelper getDb()
    {
        if (db == null || !db.isOpen())
        {
            db = OpenHelperManager.getHelper(this, DbHelper.class);
        }
        return db;
    }

    /**
     * Wraps the shared thread pool in a SerialTaskRunner and gives it, the database helper and the
     * local broadcast manager to DbSpool, which is built once.
     */
    public DbSpool getDbSpool()
    {
        if (dbSpool == null)
        {
            dbSpool = new DbSpool(getDb(), new SerialTaskRunner(getThreadPool()), LocalBroadcastManager.getInstance(getApplicationContext()));
        }
        return dbSpool;
    }

    /**
     * Counts entries in the sysfs CPU directory whose names are cpu followed by digits: cpu0 to
     * cpu3 gives 4. One core, or any exception such as listFiles returning null, gives 2.
     */
    public int getNumCores()
    {
        // Private Class to display only CPU devices
        // in the directory listing
        class CpuFilter implements FileFilter
        {
            @Override
            public boolean accept(File pathname)
            {
                // Check if filename is "cpu", followed by one or more digits
                if (Pattern.matches("cpu[0-9]+", pathname.getName()))
                {
                    return true;
                }
                return false;
            }
        }

        try
        {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            // Return the number of cores (virtual CPU devices), at least 2
            return Math.max(2, files.length);
        }
        catch (Exception e)
        {
            return 2;
        }
    }

    /**
     * allowCoreThreadTimeOut needs API level 9, so getThreadPool only calls this on that level or
     * newer.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private ScheduledThreadPoolExecutor getScalingThreadPool()
    {
        // Core and maximum size are both set to this value: 4 cores gives (int)(4 * 1.5) + 1 = 7
        // threads, and the floor of 2 cores gives 4.
        int defaultPoolsize = (int) (getNumCores() * 1.5) + 1;
        ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(defaultPoolsize)
        {
            @Override
            protected void afterExecute(Runnable r, Throwable t)
            {
                super.afterExecute(r, t);
            }
        };
        // With core threads allowed to time out after 66 ms idle, the pool can shrink to zero
        // threads between bursts of work.
        threadPool.setKeepAliveTime(66, TimeUnit.MILLISECONDS);
        threadPool.allowCoreThreadTimeOut(true);

        threadPool.setMaximumPoolSize(defaultPoolsize);

        return threadPool;
    }

    /**
     * Fixed core size equal to the core count; unlike the scaling version, it also assigns the
     * threadPool field itself.
     */
    private ScheduledThreadPoolExecutor getStaticThreadPool()
    {
        threadPool = new ScheduledThreadPoolExecutor(getNumCores())
        {
            @Override
            protected void afterExecute(Runnable r, Throwable t)
            {
                super.afterExecute(r, t);
            }
        };
        return threadPool;
    }

    /**
     * Built once and shared by the network spool and the database spool; the scaling pool is used
     * on API 9 and newer.
     */
    public ScheduledThreadPoolExecutor getThreadPool()
    {
        if (threadPool == null)
        {
            if (Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT)
            {
                threadPool = getScalingThreadPool();
            }
            else
            {
                threadPool = getStaticThreadPool();
            }
        }
        return threadPool;
    }

    /**
     * Each country_arrays entry is read as 'Name (+code ...)': the text before '(' becomes the
     * display name and the first token after it the dialing code. For example 'France (+33)' gives
     * display 'France ' with a trailing space, code 33, and libphonenumber's region for 33. The
     * resource array is read on every call, but it is parsed only on the first.
     */
    public synchronized  List<LocaleAdapter.PhoneLocale> getAvailablePhoneLocales(){
    	
    	String[] values = getResources().getStringArray(R.array.country_arrays);
    	ArrayList<String> ar = new ArrayList<String>();
        Collections.addAll(ar, values);
        PhoneNumberUtil pu = PhoneNumberUtil.getInstance();
        
        if (cachedLocales==null)
        {
            cachedLocales = new ArrayList<LocaleAdapter.PhoneLocale>();
            for (String s : ar)
            {
                String[] parts = s.split("\\(");
    
                String countrynumber = parts[1].replace(")", "").split(" ")[0];
                String displaycountry = parts[0];
    
                int code = Integer.parseInt(countrynumber.replace("+", ""));
                String country = pu.getRegionCodeForCountryCode(code);
                // keep only the part from the last underscore on
                if (country.contains("_"))
                {
                    country = country.substring(country.lastIndexOf("_"));
                }
    
                cachedLocales.add(new LocaleAdapter.PhoneLocale(country, displaycountry, code));
            }
    
            // Inserted at index 0 after every real entry has been added, so real locales start at
            // index 1; lookupPhoneLocale skips this entry.
            cachedLocales.add(0, null);
        }
        
        return cachedLocales;	
    }
    
    /**
     * Returns the locale whose isoCountry equals the argument, or null. Both methods synchronize
     * on this object, so the nested call to getAvailablePhoneLocales re-enters the same lock.
     */
    public synchronized LocaleAdapter.PhoneLocale lookupPhoneLocale(String country){
        if(localeLookupMap == null) {
            // load hashmap
            localeLookupMap = new HashMap<String, LocaleAdapter.PhoneLocale>();
            for(LocaleAdapter.PhoneLocale p : getAvailablePhoneLocales()) {
                if(p != null)
                    localeLookupMap.put(p.isoCountry, p);
            }
        }
        return localeLookupMap.containsKey(country)?localeLookupMap.get(country) : null;
    }
    
    /**
     * Delegates to the user object, passing this Application as the context.
     */
    public Long getLatestLoginTime(){
    	return getSmugUser().getLastLoginTime(this);
    }
    


    /**
     * The builder field also marks that the one Picasso instance has been built; later calls
     * return that same instance.
     */
    public Picasso getPicasso()
    {
        if(picassoBuilder == null) {
            picassoBuilder = new Picasso.Builder(getApplicationContext());
            picasso = picassoBuilder.build();
        }
        return picasso;
    }


    
    /**
     * getExternalCacheDir returns null when external storage is unavailable, and then the internal
     * cache dir is used. The FileCache is built once, with the network spool.
     */
    public FileCache getFileCache()
    {
        if (mFileCache == null)
        {
            File cache = this.getExternalCacheDir();
            if (cache == null)
                cache = this.getCacheDir();
            mFileCache = new FileCache(cache, getNetworkSpool());
        }
        return mFileCache;
    }

    /**
     * Asynchronous: when the points arrive they are formatted with the YOUR_POINTS string and
     * stored under POINTS_PREF; the other two callbacks ignore their arguments.
     */
    public void saveSmugPoints(){
    	
        new SmugApiConnector(this,getNetworkSpool()).getUserPoints(new SmugApiConnector.PointsHandler(){
            @Override
            public void handlePoints(String points, String totalPoints)
            {
            	getSharedPreferences(SHARED_PREFS, PREFS_MODE).edit().putString(POINTS_PREF, String.format(getString(R.string.YOUR_POINTS),points)).commit();
            }

			@Override
			public void handleGivenPoints(String maxPoint, Boolean success) {
			}

			@Override
			public void handleCountryUser(HashMap<String, String> resp,
					Boolean res) {
			}
        });
    }
    
    
    /**
     * Collects device fields into a request map. The Wi-Fi MAC is Base64 URL-safe encoded, then
     * URL-encoded, and left empty when it can't be read. Any exception while filling the map makes
     * the method return null, not a partial map.
     */
    @SuppressWarnings("deprecation")
	public Map getUserHash() {

        //grab wifi address encoded
        String s_mac_base_64 = "";
        try {
            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifi.getConnectionInfo();
            String s_mac = wInfo.getMacAddress();

            if (s_mac != null && s_mac.length() > 0){
                s_mac_base_64 =  URLEncoder.encode(new String(Base64.encode(s_mac.getBytes(), Base64.URL_SAFE)),"UTF-8");
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Stored as 0 when no telephony service is available.
		int phoneType = telephonyManager == null ? 0 : telephonyManager.getPhoneType();
		//create request
		Map<String, String> devicedata = new HashMap<String,String>();
		try {
            devicedata.put("uuid", getUUID());
            devicedata.put("sid", getAndroidId());
            devicedata.put("imei", getIMEI());
            devicedata.put("sernum", getSerialNum());
            // getVersionName can return null; replace then throws, and the catch below turns the
            // whole result into null.
            devicedata.put("ver", getVersionName().replace(" ", ""));
            devicedata.put("ptype", "" + phoneType);
            devicedata.put("dver", Build.VERSION.RELEASE.replace(" ", ""));
            devicedata.put("device", Build.MODEL.replace(" ", ""));
            devicedata.put("earc", s_mac_base_64);
            devicedata.put("region", getCountry());

        } catch (Exception e) {
        	e.printStackTrace();
            devicedata = null;
        }
		
		return devicedata;
	}

    /**
     * Returns null when the package manager or application context is null, or when the package
     * lookup fails.
     */
    public String getVersionName(){
		String s = null;
	    try {
	    	PackageManager packMan = getPackageManager();
	    	if ((packMan != null) && (getApplicationContext() != null)) {
	    		PackageInfo pinfo = packMan.getPackageInfo(getPackageName(), 0);
	    		s = pinfo.versionName;
	    	}
	    } catch (PackageManager.NameNotFoundException e) {
	        //ignore this, something is wrong
	    }
	    return s;
	}

    
    /**
     * Reads the ro.serialno system property by reflection on SystemProperties.get; any reflection
     * failure is logged and gives an empty string.
     */
    private String getSerialNum(){
    	try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			String s = (String) get.invoke(c, "ro.serialno");
			if (s != null)
				return s;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
    	
    }
    
    /**
     * Gives an empty string when there is no telephony manager or the call throws; getDeviceId
     * itself may still return null, and getUUID treats that as empty.
     */
    private String getIMEI(){
		try {
	        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	        return (telephonyManager != null)? telephonyManager.getDeviceId() : "";
		} catch (Exception ex) {
			ex.printStackTrace();
        }
        return "";
    }

    /**
     * Tries IMEI, then serial number, then Android ID, and uses the first non-empty one. Null
     * counts as empty at each step, and 'na' is the result when all three are empty.
     */
    public String getUUID(){
    	String uuid = getIMEI();
        if (uuid == null) uuid = "";

		if (uuid.length() <= 0){
			uuid = getSerialNum();
			if (uuid == null) uuid = "";

			if (uuid.length() <= 0){
				uuid = getAndroidId();
				if (uuid == null) uuid = "";

				if (uuid.length() <= 0){
					uuid = "na"; // give up already.
                }
			}
		}

		return uuid;

	}
    
    /**
     * Created on the first getAdManager call.
     */
    protected AdManager ads;
    /**
     * The ad handler lists and the watched-video map are public and are created in onCreate.
     */
    public ArrayList<Handler> adNetworkHandlers;
    public ArrayList<Handler> adVideoFinishedHandlers;
    public Context currentPrerollContext;
    public String currentPrerollDoneUrl;
    public HashMap<String,Boolean> vidWatchedMap;
    
    
    public AdManager getAdManager(){
        if(ads == null) {
            ads = new AdManager(this);
        }
        return ads;
    }

	/**
	 * Returns an empty string when the lookup throws; Settings can still return null, which
	 * getUUID handles.
	 */
	private String getAndroidId(){
        String st = "";
		try {
        	st = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception ex) {
        	ex.printStackTrace();
		}
        return st;
	}
		
	/**
	 * Get the user's country, from the saved preference, the SIM, the network
	 * or the default locale.
	 *
	 * @return country code in uppercase
	 */
	public String getCountry() {
		// The cached value counts as unset when it is null or 'ZZ'. It is then reloaded from
		// prefs. If that is null, 'ZZ' or '0', it is taken from the default locale when there is
		// no phone radio, and otherwise from the SIM country, then the network country, then the
		// default locale.
		if ((mUserCountry == null) || ("ZZ".equals(mUserCountry))) {
			mUserCountry = getSharedPreferences(SHARED_PREFS, PREFS_MODE).getString("UserCountry", null);
			if ((mUserCountry == null) || ("ZZ".equals(mUserCountry)) || ("0".equals(mUserCountry))) {
				TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			    if ((telMan == null) || (telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			    	mUserCountry = Locale.getDefault().getCountry().toUpperCase(Locale.US);
			    }
			    else {
			    	String country = telMan.getSimCountryIso();
			    	if ((country != null) && (country.length() > 0)) {
			    		mUserCountry = country.toUpperCase(Locale.US);
			    	}
			    	else {
			    		country = telMan.getNetworkCountryIso();
			    		if ((country != null) && (country.length() > 0)) {
			    			mUserCountry = telMan.getNetworkCountryIso().toUpperCase(Locale.US);
			    		}
			    		else {
			    			mUserCountry = Locale.getDefault().getCountry().toUpperCase(Locale.US);
			    		}
			    	}
			    }
			}
		}
		// Uppercased again because a value from prefs or setCountry may be lower case, for example
		// 'gb' becomes 'GB'.
		return mUserCountry.toUpperCase(Locale.US);
	}

	/**
	 * Accepts a region code or a dialing code with an optional leading '+'. '+44' becomes '44',
	 * passes the digit check, and is stored as libphonenumber's region 'GB'. A bare '+' is stored
	 * as it is. An empty string passes isDigitsOnly, so Integer.valueOf throws.
	 */
	public void setCountry(String country) {
        if (country.indexOf('+') == 0 && country.length() > 1) {
            country = country.substring(1);
        }
        if(TextUtils.isDigitsOnly(country))  {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            country = util.getRegionCodeForCountryCode(Integer.valueOf(country));
        }
        getSharedPreferences(SHARED_PREFS, PREFS_MODE).edit().putString("UserCountry", country).commit();
        mUserCountry = country;
    }

    /**
     * Merges under the map's lock; for duplicate keys the incoming value overwrites the old one.
     */
    public void addContactValues(HashMap<String, String> userValueHash)
    {
        synchronized (mUserValueHash)
        {
            mUserValueHash.putAll(userValueHash);
        }
    }

    /**
     * The copy is made while holding the lock, so it is a consistent snapshot even while other
     * threads add values.
     */
    public Map<String,String> getContactValues(){
        synchronized (mUserValueHash)
        {
            return new HashMap<String, String>(mUserValueHash);
        }
    }

    public boolean hasContactHashValues(){
        return (mUserValueHash != null && !mUserValueHash.isEmpty());
    }


    public void clearContactValues()
    {
        mUserValueHash.clear();
    }

    /**
     * Sends the loaded count, cast to int. When it reaches the total, the completion broadcast is
     * scheduled total * 500 ms later: 20 messages gives a 10 s delay. Removing the callbacks first
     * leaves only one pending run. A total of 0 with 0 loaded schedules it with no delay.
     */
    public void updateInboxProgress(long messageLoaded)
    {
        Intent broadcastIntent = new Intent("LoadProgress");
        broadcastIntent.putExtra("LatestMessage", (int) messageLoaded);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        if (messageLoaded == inboxTotalCount){
            handler.removeCallbacks(inboxDelayedBroadcaster);
            handler.postDelayed(inboxDelayedBroadcaster, inboxTotalCount*500);
        }
    }

    public void updateInboxTotal(int totalCount)
    {
        inboxTotalCount = totalCount;

        Intent broadcastIntent = new Intent("LoadProgress");
        broadcastIntent.putExtra("TotalMessages", totalCount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

    }

    /**
     * Also cancels any pending inbox completion, so a broadcast scheduled before the reset doesn't
     * mark the inbox loaded afterwards.
     */
    public void clearLoadingValues()
    {
        setLastInboxCheckedTime(0);
        setContactsLoaded(false);
        setInboxLoaded(false);
        handler.removeCallbacks(inboxDelayedBroadcaster);
        inboxTotalCount = 0;
    }

    private Handler handler;
    /**
     * Scheduled only by updateInboxProgress and cancelled by updateInboxProgress and
     * clearLoadingValues.
     */
    private Runnable inboxDelayedBroadcaster = new Runnable() {
        @Override
        public void run() {
            broadcastInboxLoaded();
        }
    };

    /**
     * Sends the same extra-less 'LoadComplete' action as broadcastContactsLoaded, so receivers
     * must check isInboxLoaded and isContactsLoaded to tell which load finished.
     */
    public void broadcastInboxLoaded()
    {
        inboxLoaded = true;

        Intent broadcastIntent = new Intent("LoadComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Every progress broadcast uses the 'LoadProgress' action; only the extra keys show which
     * counter changed.
     */
    public void broadcastLocalContactFound(int count, int total)
    {

        Intent broadcastIntent = new Intent("LoadProgress");
        broadcastIntent.putExtra("ContactCountLocal", count);
        broadcastIntent.putExtra("ContactTotal", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

    }

    public void broadcastRemoteContactFound(int count)
    {
        Intent broadcastIntent = new Intent("LoadProgress");
        broadcastIntent.putExtra("ContactCountRemote", count);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    public void broadcastContactStage(int stageResID)
    {
        Intent broadcastIntent = new Intent("LoadProgress");
        broadcastIntent.putExtra("ContactStage", stageResID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    public void broadcastContactsLoaded()
    {
        contactsLoaded = true;

        Intent broadcastIntent = new Intent("LoadComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    public boolean isInboxLoaded()
    {
        return inboxLoaded;
    }

    public void setInboxLoaded(boolean inboxLoaded)
    {
        this.inboxLoaded = inboxLoaded;
    }

    public boolean isContactsLoaded()
    {
        return contactsLoaded;
    }

    public void setContactsLoaded(boolean contactsLoaded)
    {
        this.contactsLoaded = contactsLoaded;
    }

    /**
     * Parses with libphonenumber and caches the result under the country code joined to the raw
     * number, such as 'US' + '5551234'. A null number logs a warning and returns null. Parse
     * failures throw NumberParseException, and nothing is cached for them.
     */
    public Phonenumber.PhoneNumber getFormattedNumber(String rawNumber, String countryCode) throws NumberParseException
    {

        Phonenumber.PhoneNumber match = null;

        if (rawNumber == null)
        {
            Log.w(TAG, "Null phone number requested!");
        }
        else
        {
            match = formattedNumberCache.get(countryCode + rawNumber);

            if (match == null)
            {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                match = phoneNumberUtil.parse(rawNumber, countryCode);
                formattedNumberCache.put(countryCode + rawNumber, match);
            }
        }

        return match;
    }

    @Override
    public void updateMediaUploadProgress(AttachmentInfo media, double progress)
    {
        // Clamps progress into [0, 1]: 1.3 becomes 1 and -0.2 becomes 0.
        progress = Math.max(0, Math.min(1, progress));

        mMediaUploadProgressMap.put(media, progress);

        // The intent names the service class but is sent through LocalBroadcastManager, so it
        // reaches local receivers registered for this action.
        Intent broadcastIntent = new Intent(this, MediaUploadService.class);
        broadcastIntent.setAction("MediaUploadService.MediaUploadTracker.Broadcast.MediaUpdated");
        broadcastIntent.putExtra("MediaUploadTracker.BroadcastArgument.AttachmentInfo", media);
        broadcastIntent.putExtra("MediaUploadTracker.BroadcastArgument.progress.double", progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public double getMediaUploadProgress(AttachmentInfo media)
    {
        // Unknown attachments report 0 progress.
        return mMediaUploadProgressMap.containsKey(media) ? mMediaUploadProgressMap.get(media) : 0;
    }
    
    
    /**
     * Hex MD5 of the string's bytes in the platform default charset. It is left-padded to 32
     * digits because BigInteger drops leading zeros, and it is empty if MD5 is unavailable.
     */
    public String md5(String in) {
        MessageDigest digest;
        String hash="";
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            hash = new BigInteger(1, digest.digest()).toString(16);
            while (hash.length() < 32) { hash = "0" + hash; }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }
    
    /**
     * Reports the watched preroll through AdManager; success is forwarded to the caller's consumer
     * and errors are dropped. Every video-finished handler is then sent an empty message with what
     * 0 straight away, without waiting for the report.
     */
    public void prerollCompleted(int advertiser, final SmugApiConnector.ApiConsumer consumer) {
        getAdManager().reportPrerollWatched(advertiser, new SmugApiConnector.ApiConsumer() {
            @Override
            public void consume(JSONObject jObject) {
              consumer.consume(jObject);
            }

            @Override
            public void error(String str, String strstatus) {

            }
        });

        // An exception from one handler is logged and stops the loop, so the handlers after it are
        // not signalled.
        try{
            for (Handler hh : adVideoFinishedHandlers) {
                hh.sendEmptyMessage(0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
}
