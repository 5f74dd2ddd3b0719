/*
 * Builds and receives LocalBroadcastManager intents that tell observers which stored items of one
 * class changed. Senders take an Intent from a broadcast method, and receivers wrap a
 * SmugBroadcastReceiver with createBroadcastReceiver and register it for the same class, since the
 * action comes from the class name. The received list and update type go to consumeSmugBroadcast,
 * and a SmugBroadcastObserver turns the relevant ones into a reload of its Loader. Each registered
 * receiver is unregistered with the same instance.
 */
package com.evdavex.smugchat.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.info.obj.InboxRow;

import java.util.ArrayList;
import java.util.Collection;

/**
 * In-app broadcasts of stored items. Each info class has its own action; the items travel as a
 * Parcelable ArrayList extra together with the kind of change. The broadcast* methods only build
 * the Intent, the caller sends it through its LocalBroadcastManager.
 */
public class BroadcastHub {

	public enum UPDATE_TYPES {
		UPDATE,
		DELETE
	}

	public interface SmugBroadcastReceiver<T> {
		public void consumeSmugBroadcast(ArrayList<T> data, UPDATE_TYPES updateType);
	}

	/**
	 * Reloads the given loader whenever a broadcast is relevant to it.
	 */
	public static abstract class SmugBroadcastObserver<T> implements SmugBroadcastReceiver<T> {
		private final Loader<?> loader;

		public SmugBroadcastObserver(Loader<?> loader) {
			this.loader = loader;
		}

		public abstract boolean broadcastIsRelevant(ArrayList<T> data, UPDATE_TYPES updateType);

		@Override
		public void consumeSmugBroadcast(ArrayList<T> data, UPDATE_TYPES updateType) {
			if (broadcastIsRelevant(data, updateType)) {
				// onContentChanged reloads a started loader, or flags the change for its next
				// start.
				loader.onContentChanged();
			}
		}
	}

	private static final String ITEMS = "BroadcastHub.items";
	private static final String UPDATE_TYPE = "BroadcastHub.updateType";

	static String getAction(Class<?> type) {
		// The action ends with the fully qualified class name, so a receiver hears only changes to
		// the class it registered for.
		return "BroadcastHub.update." + type.getName();
	}

	static Intent createBroadcast(Class<?> type, Collection<? extends Parcelable> items, UPDATE_TYPES updateType) {
		Intent broadcast = new Intent(getAction(type));
		// Copied into an ArrayList because this Intent extra takes only that type.
		broadcast.putParcelableArrayListExtra(ITEMS, new ArrayList<Parcelable>(items));
		// Stored by name and turned back into the enum with valueOf on receipt.
		broadcast.putExtra(UPDATE_TYPE, updateType.name());
		return broadcast;
	}

	public static Intent broadcastUpdate(Class<?> type, Parcelable item) {
		ArrayList<Parcelable> items = new ArrayList<Parcelable>();
		items.add(item);
		return createBroadcast(type, items, UPDATE_TYPES.UPDATE);
	}

	public static Intent broadcastUpdate(Class<?> type, Collection<? extends Parcelable> items) {
		return createBroadcast(type, items, UPDATE_TYPES.UPDATE);
	}

	public static Intent broadcastDelete(Class<?> type, Collection<? extends Parcelable> items) {
		return createBroadcast(type, items, UPDATE_TYPES.DELETE);
	}

	/**
	 * The inbox table was rebuilt. Heard by receivers registered for InboxRow, with no items.
	 */
	public static Intent broadcastInboxUpdate() {
		return createBroadcast(InboxRow.class, new ArrayList<InboxRow>(), UPDATE_TYPES.UPDATE);
	}

	/**
	 * A SmugBroadcastObserver is a SmugBroadcastReceiver too, so this serves both.
	 */
	public static <T> BroadcastReceiver createBroadcastReceiver(final SmugBroadcastReceiver<T> receiver) {
		return new BroadcastReceiver() {
			@Override
			@SuppressWarnings("unchecked")
			public void onReceive(Context context, Intent intent) {
				// The extras carry Parcelables; the unchecked cast holds only if the sender used
				// the class this receiver was registered for.
				ArrayList<T> data = (ArrayList<T>) (ArrayList<?>) intent.getParcelableArrayListExtra(ITEMS);
				String updateType = intent.getStringExtra(UPDATE_TYPE);
				// Missing extras give an empty list and UPDATE, so consumers never get null.
				receiver.consumeSmugBroadcast(data == null ? new ArrayList<T>() : data,
						updateType == null ? UPDATE_TYPES.UPDATE : UPDATE_TYPES.valueOf(updateType));
			}
		};
	}

	public static void registerForUpdates(Context ctx, Class<?> type, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(getAction(type)));
	}

	public static void unregisterForUpdates(Context ctx, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
	}
}
