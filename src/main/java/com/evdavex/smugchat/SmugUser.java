/*
 * Keeps the signed-in user's own profile, a contacts map keyed by user id and the session token,
 * and runs login, session resume, contact sync, device check-in and logout through
 * SmugApiConnector on one shared NetworkSpool. Login passes the new session id to resumeSession.
 * That method queues one-shot listeners and then calls checkSession. When the server's own-user
 * record arrives, ownInfoConsumer stores it, records its id as a preference, starts
 * GcmPollingService, notifies and removes every queued listener, and saves the record to the
 * database. Those listeners save the token and login time, schedule a contact load two seconds
 * later and, for an Activity context, submit a GCM check-in.
 */
package com.evdavex.smugchat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evdavex.smugchat.gcm.GcmPollingService;
import com.evdavex.smugchat.gcm.GcmUtil;
import com.evdavex.smugchat.info.ContactLoader;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.SessionInfo;
import com.evdavex.smugchat.info.obj.SmugPhoneNumber;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.provider.ContactReader;
import com.evdavex.smugchat.net.NetworkSpool;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SmugUser {
	
	/**
	 * Every SmugApiConnector this object creates is built on this spool, so all API calls share
	 * its executor.
	 */
	private final NetworkSpool network;

	public SmugUser(NetworkSpool spool) {
		this.network=spool;
	}
	
	/*---------------------------
	 * SINGLETON IMPLEMENTATION
	 *---------------------------
	 */
	
	private static final HashMap<String, SmugUser> instances=new HashMap<String, SmugUser>();
	
	/**
	 * When the application is a SmugApplication, its own SmugUser is returned. Otherwise one
	 * instance per package name is cached in the static map, each with its own cached-thread-pool
	 * spool, so two activities of the same package share one object.
	 */
	public static SmugUser getInstance(Activity act) {
		Application app=act.getApplication();
		String appId=act.getPackageName();
		if(app instanceof SmugApplication) {
			return ((SmugApplication)app).getSmugUser();
		}
		else if(instances.containsKey(appId)) {
			return instances.get(appId);
		}
		else {
			SmugUser ret=new SmugUser(new NetworkSpool(Executors.newCachedThreadPool()));
			instances.put(appId, ret);
			return ret;
		}
	}
	
	/*---------------------------
	 * PERSONAL INFO
	 *---------------------------
	 */
	
	public static String fetchPhoneNumber(Context ctx) {
		// Yields the device's line-1 number in national format only when it parses and validates
		// for the app's country. In every other case it yields the empty string.
		String gracefulReturn="", phone="";
		PackageManager pm = ctx.getPackageManager();
		// Devices without the telephony feature skip the lookup entirely.
		if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			phone = tm.getLine1Number();
			if(phone == null) {
				phone=gracefulReturn;
			}
			PhoneNumberUtil pu=PhoneNumberUtil.getInstance();
			String cc=SmugApplication.getInstance().getCountry();
			try {
				// With no known country the "ZZ" (unknown) region is passed, so libphonenumber
				// only accepts numbers written in international form with a leading plus.
				Phonenumber.PhoneNumber pn=pu.parse(phone, cc!=null?cc.toUpperCase(Locale.getDefault()):"ZZ");
				// A number that parses but fails validation falls through to the empty result
				// below.
				if(pu.isValidNumber(pn)) {
					return pu.format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
				}
			} catch (NumberParseException e) {
				Log.v("SmugUser", "Invalid phone number ["+phone+"] for country ["+cc+"]");
				return gracefulReturn;
			}
		}
		return gracefulReturn;
	}
	
	/**
	 * Applies the same telephony check, but returns the raw line-1 string with no parsing or
	 * validation, or the empty string when it is absent.
	 */
	public static String fetchAnyPhoneNumber(Context ctx) {
		String gracefulReturn="", phone="";
		PackageManager pm = ctx.getPackageManager();
		if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			phone = tm.getLine1Number();
			return phone!=null?phone:gracefulReturn;
		}
		return gracefulReturn;
	}
	
	/*---------------------------
	 * ONLINE CHAT USERS
	 *---------------------------
	 */
	
	private UserInfo selfInfo;
	/**
	 * Contacts are keyed by UserInfo.getId(), so a later entry with the same id replaces the
	 * earlier one.
	 */
	private final HashMap<String, UserInfo> contacts=new HashMap<String, UserInfo>();

	/**
	 * Holds listeners until the next own-info result or error. Each listener is removed as it is
	 * notified, so it fires once.
	 */
	private final LinkedList<InfoConsumer<UserInfo>> ownInfoListeners=new LinkedList<InfoConsumer<UserInfo>>();
	/**
	 * Receives the server's own-user record. Null input is ignored, which leaves queued listeners
	 * waiting for a later result.
	 */
	private final InfoConsumer<UserInfo> ownInfoConsumer=new InfoConsumer<UserInfo>() {
		@Override
		public void consume(UserInfo args) {
			if(args!=null) {
				selfInfo=args;
				SmugApplication app=SmugApplication.getInstance();
				if(app!=null) {
					app.setApplicationPreference("SmugChat.userinfo.item", args.getId());
					app.startService(new Intent(app, GcmPollingService.class));
				}
				synchronized (ownInfoListeners) {
					// Pop-and-notify empties the queue. An exception thrown by one listener is
					// printed and does not stop the rest.
					while(!ownInfoListeners.isEmpty()) {
						try {
							ownInfoListeners.pop().consume(args);
						}
						catch(Exception e) { e.printStackTrace(); }
					}
				}
				// The database save runs after all listeners have been notified.
				SmugApplication.getInstance().getDbSpool().getUserWriter().save(new UserInfo[]{args});
			}
		}
		@Override
		public void error(String code, String msg) {
			// On error the queued listeners receive the code and message and are cleared, so a
			// failed check leaves none behind for the next attempt.
			super.error(code, msg);
			synchronized (ownInfoListeners) {
				while(!ownInfoListeners.isEmpty()) {
					try {
						ownInfoListeners.pop().error(code, msg);
					}
					catch(Exception e) { e.printStackTrace(); }
				}
			}
		}
	};
	/**
	 * Saves each contact found by the API to the database and to the in-memory map. A null contact
	 * is only logged, and completion needs no action.
	 */
	private final SmugApiConnector.FoundContactConsumer contactsInfoConsumer=new SmugApiConnector.FoundContactConsumer() {
		@Override
		public void consume(UserInfo args) {
			if(args!=null)
			{
				SmugApplication.getInstance().getDbSpool().getUserWriter().save(new UserInfo[]{args});
				synchronized (contacts) {
					contacts.put(args.getId(), args);
				}
			}
			else {
				Log.v("SmugUser", "Got a null UserInfo back for self info??");
			}
		}
		@Override
		public void completed(Boolean success) {
			
		}
	};

	
	/**
	 * The equals-based contains check keeps a listener from being queued twice before the next
	 * result.
	 */
	public void registerOwnInfoListener(InfoConsumer<UserInfo> listener) {
		synchronized (ownInfoListeners) {
			if(!ownInfoListeners.contains(listener)) {
				ownInfoListeners.add(listener);
			}
		}
	}

	
	/**
	 * Created on the first polling call and reused afterwards. Its ctx, api and polling values
	 * therefore stay those of that first call.
	 */
	private Runnable updateContactRunnable;
	/*
	 * Polling behavior of update-contacts
	 */
	public void updateContacts(final Context ctx, final int period, final Boolean polling) {
		final SmugApiConnector api=new SmugApiConnector(ctx, network);
		if(updateContactRunnable==null) {
			updateContactRunnable=new Runnable() {
				public void run() {
					try {
						ContactLoader loader=new ContactLoader(api, new ContactReader(ctx.getContentResolver()));
						loader.loadContacts(ctx, contactsInfoConsumer, polling.booleanValue());
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
		}
		ScheduledThreadPoolExecutor threadPool=SmugApplication.getInstance().getThreadPool();
		threadPool.remove(updateContactRunnable);
		// Schedules a single run, not a repeating one, so period is only a delay. For example,
		// period 60000 loads contacts once about a minute after this call.
		threadPool.schedule(updateContactRunnable, period, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Each call schedules its own independent load two seconds later, so repeated calls each
	 * trigger a separate load.
	 */
	public void updateContacts(final Context ctx) {
		final SmugApiConnector api=new SmugApiConnector(ctx, network);
		Runnable r=new Runnable() {
			public void run() {
				try {
					ContactLoader loader=new ContactLoader(api, new ContactReader(ctx.getContentResolver()));
					loader.loadContacts(ctx, contactsInfoConsumer);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		ScheduledThreadPoolExecutor threadPool=SmugApplication.getInstance().getThreadPool();
		threadPool.schedule(r, 2000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Each event goes first to the internal consumer, which caches and saves the contact, and then
	 * to the caller's afterEach.
	 */
	public void updateContacts(final Context ctx, final SmugApiConnector.FoundContactConsumer afterEach) {
		final SmugApiConnector api=new SmugApiConnector(ctx, network);
		Runnable r=new Runnable() {
			public void run() {
				try {
					ContactLoader loader=new ContactLoader(api, new ContactReader(ctx.getContentResolver()));
					loader.loadContacts(ctx, new SmugApiConnector.FoundContactConsumer() {
						@Override
						public void consume(UserInfo args) {
							contactsInfoConsumer.consume(args);
							afterEach.consume(args);
						}
						@Override
						public void completed(Boolean success) {
							contactsInfoConsumer.completed(success);
							afterEach.completed(success);
						}
						@Override
						public void error(String code, String msg) {
							contactsInfoConsumer.error(code, msg);
							afterEach.error(code, msg);
						}
					});
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		ScheduledThreadPoolExecutor threadPool=SmugApplication.getInstance().getThreadPool();
		threadPool.schedule(r, 2000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Returns false without any network call when no token is stored. True means a session check
	 * was started, not that it succeeded.
	 */
	public boolean resumeSession(Context ctx, InfoConsumer<UserInfo> afterEach) {
		final SharedPreferences prefs=ctx.getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE);
		String sessId=prefs.getString("Session.token", null);
		if(sessId!=null) {
			resumeSession(ctx, sessId, afterEach);
			return true;
		}
		return false;
	}
	
	/**
	 * Same stored-token lookup as above, for callers that pass a FoundContactConsumer.
	 */
	public boolean resumeSession(Context ctx, SmugApiConnector.FoundContactConsumer afterEach) {
		final SharedPreferences prefs=ctx.getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE);
		String sessId=prefs.getString("Session.token", null);
		if(sessId!=null) {
			resumeSession(ctx, sessId, afterEach);
			return true;
		}
		return false;
	}
	
	/**
	 * All listeners are queued before checkSession, so a fast reply cannot arrive before they are
	 * registered. Queue order fixes run order: token persistence, then the GCM check-in, then the
	 * caller.
	 */
	public void resumeSession(final Context ctx, final String sessionId, final InfoConsumer<UserInfo> afterEach) {
		final SmugApiConnector api=new SmugApiConnector(ctx, network);
		registerOwnInfoListener(new InfoConsumer<UserInfo>() {
			@Override
			public void consume(UserInfo args) {
				if(args!=null)
				{
					// The token and login time are written only after the server confirms the
					// session, signalled by a non-null own-info record.
					setLastLoginTime(ctx, System.currentTimeMillis());
					setCurrentSession(sessionId);
					SharedPreferences prefs=ctx.getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE);
					prefs.edit().putString("Session.token", sessionId).commit();
					// The contact load runs two seconds after confirmation on the application
					// pool.
					SmugApplication.getInstance().getThreadPool().schedule(
							new Runnable() {
								public void run() {
									try {
										new ContactLoader(api, new ContactReader(ctx.getContentResolver()))
											.loadContacts(ctx, contactsInfoConsumer);
									}
									catch(Exception e) {
										e.printStackTrace();
									}
								}
							}
						, 2000, TimeUnit.MILLISECONDS);
				}
			}
		});
		// checkinGcm requires an Activity, so a non-Activity context skips device registration.
		if(ctx instanceof Activity) {
			registerOwnInfoListener(new InfoConsumer<UserInfo>() {
				@Override
				public void consume(UserInfo args) {
					SmugApplication.getInstance().getThreadPool().submit(
							new Runnable() {
								public void run() {
									try {
										checkinGcm((Activity)ctx);
									}
									catch(Exception e) {
										e.printStackTrace();
									}
								}
							}
						);
				}
			});
		}
		// Registered last, so the caller is notified after the session state is saved and the
		// follow-up tasks are queued.
		registerOwnInfoListener(afterEach);
		// checkSession receives both consumers: own info drains the listener queue, and contacts
		// fill the map.
		api.checkSession(sessionId, ownInfoConsumer, contactsInfoConsumer);
	}

	/**
	 * Same flow as the InfoConsumer overload. Here afterEach is a FoundContactConsumer queued as
	 * an own-info listener.
	 */
	public void resumeSession(final Context ctx, final String sessionId, final SmugApiConnector.FoundContactConsumer afterEach) {
		final SmugApiConnector api=new SmugApiConnector(ctx, network);
		registerOwnInfoListener(new InfoConsumer<UserInfo>() {
			@Override
			public void consume(UserInfo args) {
				if(args!=null)
				{
					setLastLoginTime(ctx, System.currentTimeMillis());
					setCurrentSession(sessionId);
					SharedPreferences prefs=ctx.getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE);
					prefs.edit().putString("Session.token", sessionId).commit();
					SmugApplication.getInstance().getThreadPool().schedule(
							new Runnable() {
								public void run() {
									try {
										new ContactLoader(api, new ContactReader(ctx.getContentResolver()))
											.loadContacts(ctx, contactsInfoConsumer);
									}
									catch(Exception e) {
										e.printStackTrace();
									}
								}
							}
						, 2000, TimeUnit.MILLISECONDS);
				}
			}
		});
		if(ctx instanceof Activity) {
			registerOwnInfoListener(new InfoConsumer<UserInfo>() {
				@Override
				public void consume(UserInfo args) {
					SmugApplication.getInstance().getThreadPool().submit(
							new Runnable() {
								public void run() {
									try {
										checkinGcm((Activity)ctx);
									}
									catch(Exception e) {
										e.printStackTrace();
									}
								}
							}
						);
				}
			});
		}
		registerOwnInfoListener(afterEach);
		api.checkSession(sessionId, ownInfoConsumer, contactsInfoConsumer);
	}
	
	/**
	 * On success the session id goes through resumeSession, so afterEach hears only once the
	 * session is verified. The UserInfo returned by login is not used. On failure afterEach.error
	 * is called directly.
	 */
	@Deprecated
	public void loginPhone(final Context ctx, SmugPhoneNumber number, String pass, final InfoConsumer<UserInfo> afterEach) {
		final SmugApiConnector api=new SmugApiConnector(ctx, network);
		api.loginUser(new SmugApiConnector.LoginData(number, pass), new SmugApiConnector.LoginHandler() {
			public void registerLogin(UserInfo self, SessionInfo session) {
				Log.v("SmugUser", "Successful login!");
				SmugUser.this.resumeSession(ctx, session.getId(), afterEach);
			}
			public void handleFailure(String errCode, String errMessage) {
				Log.v("SmugUser", "Failed to log in");
				afterEach.error(errCode, errMessage);
			}
		});
	}
	
	/**
	 * Same flow as loginPhone, but the credentials are an email address and password.
	 */
	@Deprecated
	public void loginEmail(final Context ctx, String email, String pass, final InfoConsumer<UserInfo> afterEach) {
		final SmugApiConnector api=new SmugApiConnector(ctx, network);
		api.loginUser(new SmugApiConnector.LoginData(email, pass), new SmugApiConnector.LoginHandler() {
			public void registerLogin(UserInfo self, SessionInfo session) {
				Log.v("SmugUser", "Successful login!");
				SmugUser.this.resumeSession(ctx, session.getId(), afterEach);
			}
			public void handleFailure(String errCode, String errMessage) {
				Log.v("SmugUser", "Failed to log in");
				afterEach.error(errCode, errMessage);
			}
		});
	}
	
	/**
	 * Same flow, using LoginData built by the caller.
	 */
	public void login(final Context ctx, SmugApiConnector.LoginData data, final InfoConsumer<UserInfo> afterEach) {
		final SmugApiConnector api=new SmugApiConnector(ctx, network);
		api.loginUser(data, new SmugApiConnector.LoginHandler() {
			public void registerLogin(UserInfo self, SessionInfo session) {
				Log.v("SmugUser", "Successful login!");
				SmugUser.this.resumeSession(ctx, session.getId(), afterEach);
			}
			public void handleFailure(String errCode, String errMessage) {
				Log.v("SmugUser", "Failed to log in");
				afterEach.error(errCode, errMessage);
			}
		});
	}
	
	public void checkinGcm(final Activity act) {
		// Allows up to ten check-in attempts.
		checkinGcm(act, 10);
	}
	/*
	 * Registers the GCM token with the server, retrying on error until retry runs out.
	 */
	protected void checkinGcm(final Activity act, final int retry) {
		// Each server error retries immediately with one fewer attempt. With retry 10, at most ten
		// deviceCheckin calls are made. At zero, or when the services check fails, it stops
		// without notice.
		if(retry>0 && GcmUtil.verifyServices(act)) {
			try {
				// An IOException while fetching the token is printed and not retried.
				String regId=GcmUtil.getToken(act);
				SmugApiConnector api=new SmugApiConnector(act, network);
				api.deviceCheckin(regId, new SmugApiConnector.ApiConsumer() {
					@Override
					public void consume(JSONObject args) {
						
					}
					@Override
					public void error(String code, String message) {
						checkinGcm(act, retry-1);
					}
				});
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public UserInfo getSelfInfo() {
		// Null until own info has been consumed, and null again after logout.
		return selfInfo;
	}
	public void setUserInfo(UserInfo user) {
		// Runs the full own-info path: preference, polling service, listener queue and database
		// save.
		ownInfoConsumer.consume(user);
	}
	public Collection<UserInfo> getContacts() {
		// Returns the map's live values view, so later contact changes show through it.
		return this.contacts.values();
	}
	public HashMap<String, UserInfo> getRawContacts() {
		// Exposes the internal map itself, not a copy.
		return this.contacts;
	}
	public void setContactValue(HashMap<String, UserInfo> ioData) {
		// Merges entries; an existing contact with the same id is overwritten.
		this.contacts.putAll(ioData);
	}
	public void setContacts(Iterable<UserInfo> arr) {
		// Replaces the whole contents. If the input has duplicate ids, the last one wins.
		synchronized (contacts) {
			contacts.clear();
			for(UserInfo u : arr) {
				contacts.put(u.getId(), u);
			}
		}
	}
	public void putContact(UserInfo u) {
		this.contacts.put(u.getId(), u);
	}
	
	private String sessionToken;
	public String getCurrentSession() {
		// Null until resumeSession confirms a session, and reset to null by logout.
		return sessionToken;
	}
	private void setCurrentSession(String newVal) {
		this.sessionToken=newVal;
	}
	
	public void logOut(final Context ctx, final SmugApiConnector.LogoutCallback after) {
		// Acts only when the application context is a SmugApplication. Otherwise nothing happens,
		// and after is never called.
		if(ctx.getApplicationContext() instanceof SmugApplication) {
			SmugApplication app=(SmugApplication)ctx.getApplicationContext();
			Runnable r=new Runnable() {
				public void run() {
					SmugApiConnector api=new SmugApiConnector(ctx, network);
					// Only a successful server logout stops the polling service, removes the
					// stored token and user-info keys, and queues a priority wipe of user data.
					api.logoutUser(new SmugApiConnector.LogoutCallback() {
						@Override
						public void success() {
							Log.v("SmugUser", "Log out user");
							ctx.stopService(new Intent(ctx, GcmPollingService.class));
							SharedPreferences prefs=ctx.getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE);
							prefs.edit().remove("Session.token").commit();
							prefs=ctx.getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE);
							prefs.edit().remove("SmugChat.userinfo.item").commit();
							SmugApplication.getInstance().getDbSpool().enqueuePriority(new DbSpool.DbTask() {
								@Override
								public void executeDbTask(DbHelper db) {
									db.clearUserData();
								}
							});
						}
						@Override
						public void fail() {
							Log.v("SmugUser", "Failed logout");
						}
					});
					// Local state is cleared and after.success() is called without waiting for
					// either LogoutCallback branch.
					try {
						selfInfo=null;
						contacts.clear();
						setCurrentSession(null);
						after.success();
					}
					catch(Exception e) {
						e.printStackTrace();
						// Reached only if clearing state or after.success() itself throws.
						after.fail();
					}
				}
			};
			app.getThreadPool().submit(r);
		}
	}
	
	private static final String LATEST_LOGIN="Pref.login";
	/**
	 * Zero means not yet loaded. The getter then reads the preference, and a stored 0 is re-read
	 * on every call.
	 */
	private Long lastLogin=Long.valueOf(0);
	public Long getLastLoginTime(Context ctx) {
		if(lastLogin.longValue()==0L) {
			SharedPreferences prefs=ctx.getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE);
			lastLogin=prefs.getLong(LATEST_LOGIN, 0L);
		}
		return lastLogin;
	}
	public void setLastLoginTime(Context ctx, long last) {
		// Writes through to memory and to preferences, with a synchronous commit.
		this.lastLogin=last;
		SharedPreferences prefs=ctx.getSharedPreferences("SmugChat.prefs", Context.MODE_PRIVATE);
		prefs.edit().putLong(LATEST_LOGIN, lastLogin).commit();
	}
}
