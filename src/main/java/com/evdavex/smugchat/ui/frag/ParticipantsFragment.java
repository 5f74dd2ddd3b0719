/*
 * Lists the users of one chat thread and lets the user open one of them or go add more. The thread
 * comes from the host intent's "Thread.info" extra. The host activity must implement
 * ParticipantsListener, which runs the user query and hands the result back through setThreadUsers
 * into the participants list behind the adapter. A query starts on every resume, and again
 * whenever a broadcast of thread-user changes names the thread shown here. The list is saved to
 * and restored from instance state so it survives recreation.
 */
package com.evdavex.smugchat.ui.frag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.info.BroadcastHub;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.obj.relation.ThreadUser;
import com.evdavex.smugchat.ui.activity.AddParticipantsActivity;
import com.evdavex.smugchat.ui.adapter.SmugAdapter;
import com.evdavex.smugchat.ui.element.LoadingImage;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsFragment extends ListFragment {

	/**
	 * Request code for the add-participants screen, which the add button starts.
	 */
	public static final int ADDED_PARTICIPANTS = 103;
	private static final String SAVED_PARTICIPANTS = "Participants.Saved";
	private static final String CURRENT_PARTICIPANTS = "Current.Participants";

	/**
	 * The adapter is built on this same list, so it is only cleared and refilled, never replaced.
	 */
	private final ArrayList<UserInfo> participants = new ArrayList<UserInfo>();
	private ParticipantsAdapter adapter;
	private ThreadInfo threadInfo;
	private ProgressBar progressBar;
	private ListView listView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Registered on every attach. It re-queries only when an incoming ThreadUser belongs to
		// the current thread and the host implements the listener.
		BroadcastHub.createBroadcastReceiver(new BroadcastHub.SmugBroadcastReceiver<ThreadUser>() {
			@Override
			public void consumeSmugBroadcast(ArrayList<ThreadUser> data, BroadcastHub.UPDATE_TYPES updateType) {
				Activity activity = ParticipantsFragment.this.getActivity();

				if (threadInfo != null
						&& activity instanceof ParticipantsListener) {
					String currentThreadId = threadInfo.getId();
					for (ThreadUser tu : data) {
						String threadID = tu.getThreadId();
						// Thread ids are compared ignoring case; a null current id skips every
						// row.
						if (currentThreadId == null
								|| !currentThreadId.equalsIgnoreCase(threadID)) continue;

						((ParticipantsListener) activity).queryThreadUsers(ParticipantsFragment.this, threadInfo);
						// One matching row is enough, so a batch that touches this thread several
						// times triggers a single query.
						return;
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = this.getActivity();
		// This can be null when the intent lacks the extra; onResume reads the extra again.
		this.threadInfo = activity.getIntent().getParcelableExtra("Thread.info");

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(SAVED_PARTICIPANTS)) {
			// Restored rows are in the list before the adapter is built on it, so they appear at
			// once.
			participants.addAll(savedInstanceState.<UserInfo>getParcelableArrayList(SAVED_PARTICIPANTS));
		}

		View v = inflater.inflate(R.layout.participants_fragment, container, false);

		if (v != null) {
			this.progressBar = (ProgressBar) v.findViewById(R.id.participants_progress);
			Activity act = this.getActivity();

			// The adapter and listView exist only when the host implements ParticipantsListener;
			// setThreadUsers uses listView.
			if (act instanceof ParticipantsListener) {
				adapter = new ParticipantsAdapter(act, R.layout.participants_row, participants);
				listView = (ListView) v.findViewById(android.R.id.list);
				listView.setAdapter(adapter);
			}

			View add = v.findViewById(R.id.add_participant);
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							ParticipantsFragment.this.getActivity(), AddParticipantsActivity.class);

					// The add screen receives the current participants and the thread, and its
					// result returns under ADDED_PARTICIPANTS.
					intent.putParcelableArrayListExtra(CURRENT_PARTICIPANTS, participants);
					intent.putExtra("Thread.info", threadInfo);
					ParticipantsFragment.this.startActivityForResult(intent, ADDED_PARTICIPANTS);
				}
			});
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		Activity activity = getActivity();
		Intent i = activity.getIntent();

		// Querying on each resume refreshes the list, for example after returning from the add
		// screen.
		if (i.hasExtra("Thread.info")) {
			threadInfo = i.getParcelableExtra("Thread.info");

			if (threadInfo != null
					&& activity instanceof ParticipantsListener) {
				((ParticipantsListener) activity).queryThreadUsers(this, threadInfo);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList(SAVED_PARTICIPANTS, participants);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);

		// The position indexes straight into participants, and this matches the rows on screen
		// because the adapter shares the list.
		UserInfo info = participants.get(position);
		Activity act = this.getActivity();

		if (act instanceof ParticipantsListener) {
			((ParticipantsListener) act).openUserDetails(info);
		}
	}

	/**
	 * Can be called off the UI thread. The users are copied, and the list refill and the view
	 * changes are posted to the UI thread. Needs an attached activity to post with.
	 */
	public void setThreadUsers(Iterable<UserInfo> users) {
		final ArrayList<UserInfo> fresh = new ArrayList<UserInfo>();
		for (UserInfo u : users) {
			fresh.add(u);
		}

		{
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clearing and refilling under the lock swaps the contents in one step for any
					// other code that also locks participants.
					synchronized (participants) {
						participants.clear();
						participants.addAll(fresh);
					}

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					// The list is shown and the spinner hidden once a result arrives, even if it
					// holds no users.
					listView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	private class ParticipantsAdapter extends SmugAdapter<UserInfo> {

		public ParticipantsAdapter(Context context, int textViewResourceId, List<UserInfo> list) {
			super(context, textViewResourceId, list);
		}

		@Override
		public View fillView(View blankView, UserInfo info) {
			LoadingImage profilePic = (LoadingImage) blankView.findViewById(R.id.participant_profile_pic);

			// Falls back to the bundled contact icon when the URL is null, empty or contains the
			// given marker substring.
			if (info.getIconUrl() == null
					|| info.getIconUrl().isEmpty()
					|| info.getIconUrl().contains("facebook.com/null")) {
				profilePic.setImageResource(R.drawable.contact_chat_icon);
			} else {
				profilePic.setImageUrl(info.getIconUrl());
			}

			TextView participantName = (TextView) blankView.findViewById(R.id.participant_name);
			participantName.setText(info.getLongName());
			return blankView;
		}
	}

	public interface ParticipantsListener {
		public void openUserDetails(UserInfo user);

		public void queryThreadUsers(ParticipantsFragment fragment, ThreadInfo threadInfo);
	}
}
