/*
 * Shows the chat inbox as a list backed by a Cursor that the host activity delivers. onAttach
 * requires the activity to be an InboxProvider and registers this fragment as the cursor consumer.
 * Each loaded cursor reaches setDbCursor, which builds the InboxCursorAdapter from the first one
 * and swaps in later ones. The provider also serves as the adapter's badge loader and thread click
 * listener, reapplied whenever the adapter is set. A non-empty cursor triggers an inbox-loaded
 * broadcast from the application.
 */
package com.evdavex.smugchat.ui.frag;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.ui.activity.NewChatActivity;
import com.evdavex.smugchat.ui.adapter.InboxCursorAdapter;

public class InboxFragment extends ListFragment implements Loader.OnLoadCompleteListener<Cursor> {

	private InboxProvider inboxProvider;
	private InboxCursorAdapter inboxAdapter;
	private ListView list;

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// Attaching to any other activity fails at once with IllegalStateException.
		if (!(act instanceof InboxFragment.InboxProvider)) {
			throw new IllegalStateException("Cannot attach InboxFragment to an Activity that does not implement the InboxProvider Interface");
		}
		this.registerInboxProvider((InboxFragment.InboxProvider) act);
		((InboxProvider) act).registerInboxCursorConsumer(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View v = inflater.inflate(R.layout.inbox, container, false);
		if (v == null) {
			return v;
		}
		this.list = (ListView) v.findViewById(android.R.id.list);
		View empty = v.findViewById(android.R.id.empty);
		this.list.setEmptyView(empty);
		this.setAdapter();
		// The new-chat button opens NewChatActivity.
		v.findViewById(R.id.inbox_new_chat).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						Intent start = new Intent(getActivity(), NewChatActivity.class);
						InboxFragment.this.startActivity(start);
				}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reattaches the adapter and provider listeners on each resume; before the first cursor
		// arrives there is no adapter and nothing happens.
		this.setAdapter();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (this.inboxProvider != null) {
			// Only the reference is dropped; the adapter keeps the listeners it was given earlier.
			this.unregisterInboxProvider();
		}
	}

	public static interface InboxProvider extends InboxCursorAdapter.BadgeLoader,  InboxCursorAdapter.OnThreadClickedListener {
		public void registerInboxCursorConsumer(Loader.OnLoadCompleteListener<Cursor> consumer);
	}

	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
		this.setDbCursor(cursor);

	}

	private void setAdapter() {
		// Does nothing until setDbCursor has built the adapter.
		if (this.inboxAdapter != null) {
			if (this.inboxProvider != null) {
				this.inboxAdapter.setBadgeLoader(this.inboxProvider);
				this.inboxAdapter.setOnThreadClickedListener(this.inboxProvider);
			}
			Animation a = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			setListAdapter(this.inboxAdapter);
			if (list != null) {
				list.setVisibility(ListView.VISIBLE);
				if (a != null) {
					a.setDuration(200);
				}
			}
		}
	}

	protected void setDbCursor(Cursor cursor) {
		Activity act = this.getActivity();
		// A null cursor, or one arriving while no activity is attached, leaves the adapter
		// unchanged.
		if (act != null && cursor != null) {
			if (inboxAdapter ==null) {
				// Fall back to the stored user id when the self info has none
				String userNumber = (SmugApplication.getInstance().getSmugUser().getSelfInfo().getId() != null)
						? SmugApplication.getInstance().getSmugUser().getSelfInfo().getId()
						: SmugApplication.getInstance().getStringPreference("SmugChat.userinfo.item", null);
				// The adapter is created once, from the first cursor together with the user id.
				this.inboxAdapter = new InboxCursorAdapter(getActivity(), cursor, userNumber);
				this.setAdapter();
			} else {
				this.inboxAdapter.changeCursor(cursor);
				this.inboxAdapter.notifyDataSetChanged();
			}
		}
		// The broadcast depends only on the cursor having rows, even when no activity is attached.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				SmugApplication.getInstance().broadcastInboxLoaded();
			}
		}

	}

	/**
	 * Also updates an adapter that already exists, so it does not matter whether attaching or the
	 * first cursor comes first.
	 */
	public void registerInboxProvider(InboxProvider serv) {
		this.inboxProvider = serv;
		if (this.inboxAdapter != null) {
			this.inboxAdapter.setBadgeLoader(this.inboxProvider);
			this.inboxAdapter.setOnThreadClickedListener(this.inboxProvider);
		}
	}

	public void unregisterInboxProvider() {
		this.inboxProvider = null;
	}
}
