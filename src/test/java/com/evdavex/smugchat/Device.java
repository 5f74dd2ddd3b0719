package com.evdavex.smugchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

/**
 * The host's part under Robolectric, shared by the tests and the start command: it runs the chat
 * server replacement, points the app at it, and does what Android would until nothing is pending:
 * builds each activity the app starts (and hands results back), runs each service it starts, fires
 * alarms when the clock reaches them, and runs the main looper and the app's threads.
 */
public class Device {
	public final ChatServer server;
	public final Context app = RuntimeEnvironment.getApplication();
	/** Intents for other apps (camera, browser, SMS ...): recorded, not run. */
	public final List<Intent> external = new ArrayList<Intent>();
	private final Deque<Screen> stack = new ArrayDeque<Screen>();
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
	private boolean print;

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Screen resultTo;
		int requestCode = -1;
	}

	public Device() {
		try {
			server = ChatServer.start(0);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		System.setProperty("smugchat.server", server.baseUrl());
		ShadowAlarmManager.setAutoSchedule(true);
		grantManifestPermissions();
		// the device plays the app's sounds: each a short clip
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
	}

	public Device printing() {
		print = true;
		return this;
	}

	public void shutdown() {
		while (!stack.isEmpty())
			stack.pop().controller.pause().stop().destroy();
		for (ServiceController<?> s : services.values())
			s.destroy();
		// The app's threads and its database helper (kept in a static of ORMLite's) end with the device,
		// so the next test's device starts with neither.
		if (SmugApplication.getInstance() != null)
			SmugApplication.getInstance().getThreadPool().shutdownNow();
		com.j256.ormlite.android.apptools.OpenHelperManager.setHelper(null);
		forgetLocalBroadcasts();
		server.stop();
		System.clearProperty("smugchat.server");
	}

	/** Starts the app from its launcher activity. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		return start(main);
	}

	/**
	 * A user of the server who starts the app and logs in from the intro; returns the
	 * screen reached (home).
	 */
	public Activity signIn(String login, String password) {
		launch();
		click(R.id.intro_login);
		((TextView) current().findViewById(R.id.login_number)).setText(login);
		((TextView) current().findViewById(R.id.login_pass)).setText(password);
		click(R.id.login_button);
		return current();
	}

	/** Delivers an intent as the system would (another app's share, a link, a notification's tap). */
	public Activity start(Intent intent) {
		app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		settle();
		return current();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T current() {
		return stack.isEmpty() ? null : (T) stack.peek().controller.get();
	}

	/** Lets time pass on the device clock (alarms, delayed posts, the app pool's timed tasks), then settles. */
	public void advance(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
		runPoolTasksDue(time);
		settle();
	}

	public void back() {
		current().onBackPressed();
		settle();
	}

	/** Runs until the main looper, the app's threads, started services and activities are all done. */
	public void settle() {
		int quiet = 0;
		while (quiet < 4) {
			shadowOf(Looper.getMainLooper()).idle();
			if (nextService() || nextActivity() || finishedActivity() || wallClockAlarm()) {
				quiet = 0;
			} else if (!threadsIdle() || !shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet = 0;
				pause(20);
			} else {
				quiet++;
				pause(15);
			}
		}
	}

	/** Lets real time pass (the app's own clocks read the real one). */
	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean threadsIdle() {
		// the loaders' background work (support AsyncTaskLoader) runs on its own pool
		java.util.concurrent.ThreadPoolExecutor loaders = loaderPool();
		if (loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty())
			return false;
		SmugApplication a = SmugApplication.getInstance();
		if (a == null)
			return true;
		ScheduledThreadPoolExecutor pool = a.getThreadPool();
		if (pool.getActiveCount() > 0)
			return false;
		for (Runnable r : pool.getQueue())
			if (((java.util.concurrent.Delayed) r).getDelay(java.util.concurrent.TimeUnit.MILLISECONDS) < 1000)
				return false;
		return true;
	}

	private boolean nextService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null)
			return false;
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(cls)) {
				ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(c.get(), intent);
				c.destroy();
			} else {
				ServiceController<?> c = services.get(cls);
				if (c == null)
					services.put(cls, c = Robolectric.buildService(cls, intent).create());
				c.withIntent(intent).startCommand(0, 1);
				if (shadowOf(c.get()).isStoppedBySelf()) {
					c.destroy();
					services.remove(cls);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("service " + intent, e);
		}
		return true;
	}

	private boolean nextActivity() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return false;
		Screen from = stack.peek();
		Screen screen = new Screen();
		if (from != null) {
			ShadowActivity.IntentForResult forResult = shadowOf(from.controller.get()).peekNextStartedActivityForResult();
			if (forResult != null && forResult.intent.filterEquals(intent)) {
				shadowOf(from.controller.get()).getNextStartedActivityForResult();
				screen.resultTo = from;
				screen.requestCode = forResult.requestCode;
			}
		}
		ComponentName component = intent.getComponent();
		if (component == null) {
			List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent.getSelector() != null ? intent.getSelector() : intent, 0);
			for (ResolveInfo r : found)
				if (r.activityInfo.packageName.equals(app.getPackageName()))
					component = new ComponentName(app, r.activityInfo.name);
		}
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			external.add(intent);
			return true;
		}
		try {
			Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)
				for (Screen s : stack)
					if (s.controller.get().getClass() == cls) {
						// as Android does: the activity of that class moves to the top and gets the intent
						if (s != from) {
							from.controller.pause();
							stack.remove(s);
							stack.push(s);
							s.controller.newIntent(intent).restart().resume();
							from.controller.stop();
						} else {
							s.controller.newIntent(intent);
						}
						showTop();
						return true;
					}
			if (from != null)
				from.controller.pause();
			screen.controller = Robolectric.buildActivity(cls, intent.setComponent(component));
			if (screen.resultTo != null) {
				// as Android tells an activity started for a result who started it
				shadowOf(screen.controller.get()).setCallingActivity(from.controller.get().getComponentName());
				shadowOf(screen.controller.get()).setCallingPackage(app.getPackageName());
			}
			stack.push(screen);
			showTop();
			screen.controller.setup();
			if (from != null && !from.controller.get().isFinishing())
				from.controller.stop();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		if (print)
			System.out.println(describe(current()));
		return true;
	}

	private boolean finishedActivity() {
		for (Screen s : stack) {
			if (!s.controller.get().isFinishing())
				continue;
			boolean top = s == stack.peek();
			stack.remove(s);
			if (top)
				s.controller.pause();
			s.controller.stop().destroy();
			if (s.resultTo != null && stack.contains(s.resultTo)) {
				ShadowActivity finished = shadowOf(s.controller.get());
				shadowOf(s.resultTo.controller.get()).callOnActivityResult(s.requestCode, finished.getResultCode(), finished.getResultIntent());
			}
			if (top && !stack.isEmpty()) {
				stack.peek().controller.restart().resume();
				if (print)
					System.out.println(describe(current()));
			}
			showTop();
			return true;
		}
		return false;
	}

	/** Tells the activity manager which activity is on top, as the app reads it from getRunningTasks. */
	private void showTop() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = stack.isEmpty() ? new ComponentName("com.android.launcher", "Launcher")
				: new ComponentName(app, stack.peek().controller.get().getClass());
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** The app leaves the screen, as when the user goes home. */
	public void sendToBackground() {
		stack.peek().controller.pause().stop();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.android.launcher", "Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** The activity's class and the texts that show on it. */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() == 0)
				text = ((TextView) view).getHint();
			if (text != null && text.length() > 0)
				out.append(" | ").append(text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** Draws the current screen into a PNG (true pixels under GraphicsMode NATIVE). */
	public void screenshot(File file) throws Exception {
		View decor = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** An app targeting API 22 holds every permission its manifest asks for from its install on. */
	private void grantManifestPermissions() {
		try {
			String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (asked != null)
				shadowOf((Application) app).grantPermissions(asked);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How far the device clock has been advanced past the real clock the app's pool schedules by. */
	private long poolAhead;
	/** For each task seen in the pool's queue, how far ahead the device clock was when it was queued. */
	private final Map<Object, Long> queuedAt = new java.util.WeakHashMap<Object, Long>();

	/**
	 * The app's pool keeps its own (real) clock: the tasks it would start as the device clock moves on
	 * (a periodic poll, a delayed retry) are started now, as often as they fall due in that time.
	 */
	private void runPoolTasksDue(Duration time) {
		SmugApplication a = SmugApplication.getInstance();
		if (a == null)
			return;
		ScheduledThreadPoolExecutor pool = a.getThreadPool();
		for (Runnable r : pool.getQueue())
			if (!queuedAt.containsKey(r))
				queuedAt.put(r, poolAhead);
		poolAhead += time.toMillis();
		boolean ran = true;
		while (ran) {
			ran = false;
			for (Runnable r : pool.getQueue().toArray(new Runnable[0])) {
				java.util.concurrent.RunnableScheduledFuture<?> task = (java.util.concurrent.RunnableScheduledFuture<?>) r;
				if (!queuedAt.containsKey(task))
					queuedAt.put(task, poolAhead);
				long due = task.getDelay(java.util.concurrent.TimeUnit.MILLISECONDS);
				if (!task.isCancelled() && due <= poolAhead - queuedAt.get(task) && pool.remove(task)) {
					pool.execute(task);
					ran = true;
				}
			}
			if (ran)
				settle();
		}
	}

	/** The app that got an intent in external answers it, as that app would finish with a result. */
	public void answer(Intent external, int resultCode, Intent data) {
		shadowOf((Activity) current()).receiveResult(external, resultCode, data);
		settle();
	}

	/**
	 * The support library keeps its LocalBroadcastManager, with every receiver registered on it,
	 * in a static: the next device starts without them, as a new process would.
	 */
	private static void forgetLocalBroadcasts() {
		try {
			java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Draws the top screen once, as the display does on each frame; what moves only as it is drawn
	 * (a drawer sliding open or shut) moves on, and a drawer comes to rest after the time it takes.
	 */
	public void frame() {
		View decor = current().getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
		settle();
	}

	/** The pool of the support library's AsyncTaskLoader (a package-private class's static). */
	private static java.util.concurrent.ThreadPoolExecutor loaderPool() {
		try {
			java.lang.reflect.Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
			return (java.util.concurrent.ThreadPoolExecutor) pool.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** When each wall-clock alarm seen falls due on the device clock. */
	private final Map<Object, Long> wallClockAlarmsDue = new java.util.WeakHashMap<Object, Long>();

	/**
	 * Alarms set on the wall clock (RTC, RTC_WAKEUP) are kept by Robolectric against its own clock,
	 * which the app's System.currentTimeMillis() does not follow: each fires here once the device
	 * clock has moved on as far as the alarm was set ahead.
	 */
	private boolean wallClockAlarm() {
		android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if ((a.type == android.app.AlarmManager.RTC || a.type == android.app.AlarmManager.RTC_WAKEUP) && a.operation != null) {
				Long due = wallClockAlarmsDue.get(a);
				if (due == null)
					wallClockAlarmsDue.put(a, due = android.os.SystemClock.elapsedRealtime() + Math.max(0, a.triggerAtTime - System.currentTimeMillis()));
				if (due <= android.os.SystemClock.elapsedRealtime()) {
					am.cancel(a.operation);
					try {
						a.operation.send();
					} catch (android.app.PendingIntent.CanceledException e) {
						throw new IllegalStateException(e);
					}
					return true;
				}
			}
		}
		return false;
	}

	// ---- the user's hands, shared by the job tests ----

	/** The current screen's view tree. */
	public View root() {
		return current().getWindow().getDecorView();
	}

	/** Clicks the view of the current screen with this id. */
	public void click(int id) {
		current().findViewById(id).performClick();
		settle();
	}

	/** The shown text view of the current screen that reads exactly the text, or null. */
	public View find(String text) {
		return find(root(), text);
	}

	/** The shown text view under the root that reads exactly the text, or null. */
	public static View find(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first view of the type under the root, shown or not, or null. */
	public static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The views of the type that show on the current screen, in the order of the view tree. */
	public <T extends View> List<T> shown(Class<T> type) {
		List<T> found = new ArrayList<T>();
		shown(root(), type, found);
		return found;
	}

	private static <T extends View> void shown(View view, Class<T> type, List<T> found) {
		if (!view.isShown())
			return;
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				shown(((ViewGroup) view).getChildAt(i), type, found);
	}

	/** Taps the text on the current screen. */
	public void tap(String text) {
		tap(root(), text);
	}

	/** Taps the text shown under the root. */
	public void tap(View root, String text) {
		View view = find(root, text);
		if (view == null)
			throw new AssertionError("no \"" + text + "\" on " + describe(current()));
		tap(view);
	}

	/** Taps the view: the nearest of it and its parents that takes clicks, or else its row in a list. */
	public void tap(View view) {
		while (!view.isClickable() && !(view.getParent() instanceof AdapterView))
			view = (View) view.getParent();
		if (view.isClickable()) {
			view.performClick();
			settle();
		} else {
			tapRow(view);
		}
	}

	/** Taps a row of a list (or grid) as the list takes it: an item click at its position. */
	public void tapRow(View row) {
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** The title on the current screen's action bar. */
	public String title() {
		return String.valueOf(((AppCompatActivity) current()).getSupportActionBar().getTitle());
	}

	/**
	 * Lets the device clock run a tenth of a second at a time until the condition holds (work the
	 * app hands to threads of its own, image loads, uploads); fails after five seconds of it.
	 */
	public void await(BooleanSupplier condition) {
		for (int step = 0; !condition.getAsBoolean(); step++) {
			if (step == 50)
				throw new AssertionError("waited in vain on " + describe(current()));
			advance(Duration.ofMillis(100));
		}
	}

	/**
	 * Opens home's drawer with the action bar's toggle (menu item 220), draws frames as the display
	 * would until it has slid open, taps the item, and lets the drawer slide shut while home shows.
	 */
	public void drawer(String item) {
		Activity home = current();
		View list = home.findViewById(R.id.home_drawer_list);
		shadowOf(home).clickMenuItem(220);
		frames(list, true);
		tap(list, item);
		if (current() == home)
			frames(list, false);
	}

	/** Draws frames 50 ms apart until the view shows (or is hidden): a drawer slides only as it is drawn. */
	private void frames(View view, boolean shown) {
		for (int i = 0; i < 40 && view.isShown() != shown; i++) {
			advance(Duration.ofMillis(50));
			frame();
		}
		if (view.isShown() != shown)
			throw new AssertionError("the drawer did not " + (shown ? "open" : "close") + " on " + describe(current()));
	}
}
