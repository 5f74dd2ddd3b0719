/*
 * Presents the stored inbox as a picker for content that another app shares into this one. It
 * reads the host activity's intent: a single send of a video, image or text, or a multiple send,
 * becomes an extra keyed incomingvideo, incomingimage or incomingtext. When there is content,
 * tapping a conversation row opens ThreadActivity for that thread with it and finishes the host.
 * The new-chat button opens NewChatActivity, carrying the content when there is any. An inbox
 * query that returns no rows sends the user to SplashActivity instead.
 */
package com.evdavex.smugchat.ui.frag;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.obj.InboxRow;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.ui.activity.NewChatActivity;
import com.evdavex.smugchat.ui.activity.SplashActivity;
import com.evdavex.smugchat.ui.activity.ThreadActivity;
import com.evdavex.smugchat.ui.element.LoadingImage;
import com.evdavex.smugchat.ui.element.MessageAudio;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PopUpShareFragment extends Fragment {

	private InboxAdapter inboxAdapter;
	private KeyguardManager.KeyguardLock keyguard;
	private SmugApplication sma;
	private ListView list;
	private PowerManager.WakeLock wakeLock;
	private boolean isScreenOn;
	/**
	 * The current user's id, read in onCreate. getView compares it with the first icon entry to
	 * choose which picture to show.
	 */
	private String myid = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PowerManager pm = (PowerManager)
				this.getActivity().getSystemService(Context.POWER_SERVICE);
		// The screen state is sampled only once, at creation.
		isScreenOn = pm.isScreenOn();
		myid = SmugApplication.getInstance().getSelfId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.inbox_share, container, false);

		if (v != null) {
			list = (ListView) v.findViewById(android.R.id.list);

			//Default "empty" layout
			View empty = v.findViewById(android.R.id.empty);
			// The ListView shows this view whenever the adapter has no rows.
			list.setEmptyView(empty);

			// Runs after list is found so the new adapter can be attached to it.
			setAdapter();

			View inboxNewChat = v.findViewById(R.id.inbox_new_chat);
			inboxNewChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ArrayList<Uri> imageUris = new ArrayList<Uri>();
					String sharedText = "";
					Intent imgintent = getActivity().getIntent();
					String action = imgintent.getAction();
					String type = imgintent.getType();

					// For a single send, the MIME prefix picks the extra key. Any other type
					// leaves both the URI list and the text empty, so a plain new chat opens.
					if (Intent.ACTION_SEND.equals(action) && type != null) {
						if (type.startsWith("video/")) {
							type = "incomingvideo";
							imageUris.add((Uri) imgintent.getParcelableExtra(Intent.EXTRA_STREAM));
						} else if (type.startsWith("image/")) {
							type = "incomingimage";
							imageUris.add((Uri) imgintent.getParcelableExtra(Intent.EXTRA_STREAM));
						} else if (type.startsWith("text/")) {
							type = "incomingtext";
							sharedText = imgintent.getStringExtra(Intent.EXTRA_TEXT);
							if (sharedText == null) {
								// getStringExtra gives null when the extra is not a String, for
								// example a CharSequence, so the raw extra is converted with
								// toString instead.
								Object extraText = imgintent.getExtras() != null ? imgintent.getExtras().get(Intent.EXTRA_TEXT) : null;
								sharedText = extraText != null ? extraText.toString() : "";
							}
						}
					} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
						if (type.startsWith("image/")) {
							type = "incomingimage";
						} else {
							type = "incomingvideo";
						}
						imageUris = imgintent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					}

					if ((imageUris != null && imageUris.size() > 0) ||
							((sharedText != null) && (!sharedText.equals("")))) {
						Intent i = new Intent(PopUpShareFragment.this.getActivity(), NewChatActivity.class);

						// URIs take precedence over text: a single image share, for example, gives
						// the key incomingimage with a one-element list.
						if (imageUris.size() > 0) {
							i.putExtra(type, imageUris);
						} else if ((sharedText != null) && (!sharedText.equals(""))) {
							i.putExtra(type, sharedText);
						}
						startActivity(i);
					} else {
						startActivity(new Intent(PopUpShareFragment.this.getActivity(), NewChatActivity.class));
					}
				}
			});
			v.setBackgroundColor(0xFFFFFFFF);
		}
		return v;
	}

	private void setAdapter() {
		DbHelper db = new DbHelper(getActivity());
		List<InboxRow> irows = new ArrayList<InboxRow>();
		try {
			// Loads every inbox row, newest message_ts first; a SQLException leaves the empty list
			// in place.
			irows = db.getInboxRowDao().query(db.getInboxRowDao().queryBuilder().orderBy("message_ts", false).prepare());
		} catch (SQLException e) {
		}
		// With no rows the host goes to SplashActivity and finishes, and the adapter below is
		// still built on the empty list.
		if (irows.size() == 0) {
			Intent i = new Intent(this.getActivity(), SplashActivity.class);
			startActivity(i);
			this.getActivity().finish();
		}
		// The adapter gets its own copy of the rows and reads them through current_item.
		inboxAdapter = new InboxAdapter(this.getActivity(), R.layout.inbox_row, new ArrayList<>(irows));

		if (this.list != null && inboxAdapter != null) {
			this.list.setVisibility(View.VISIBLE);
		}

		if (this.list != null && inboxAdapter != null) {
			this.list.setAdapter(inboxAdapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();


	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each lock is released only if it is set, and the field is nulled so a second teardown
		// skips it.
		if (keyguard != null) {
			keyguard.reenableKeyguard();
			keyguard = null;
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		// Runs on every view teardown, so MessageAudio's playing state is cleared whenever the
		// picker's view goes away.
		MessageAudio.clearPlaying();
	}

	/**
	 * Cached in the row's tag, so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {

		private final TextView sender;
		private final TextView date;
		private final TextView message;
		private final LoadingImage picker;

		public ViewHolder(TextView sender, TextView date, TextView message, LoadingImage picker) {
			this.sender = sender;
			this.date = date;
			this.message = message;
			this.picker = picker;
		}
	}


	private class InboxAdapter extends ArrayAdapter<InboxRow> {
		private Context mContext;
		private ArrayList<InboxRow> current_item;
		private RelativeLayout.LayoutParams params;

		public InboxAdapter(Context context, int textViewResourceId, ArrayList<InboxRow> list) {
			super(context, textViewResourceId, list);
			this.mContext = context;
			this.current_item = list;
			this.params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Every row shares this one LayoutParams, with fixed margins of 230 pixels left and 65
			// pixels top, applied to the sender text.
			params.setMargins(230, 65, 0, 0);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			final ViewHolder holder;

			// check if we got a recycled view
			View v = convertView;
			// Any exception while building the row is caught and ignored, and the view is returned
			// as it stands.
			try {
				// if there is none, create a new one
				if (v == null) {
					// get the current layout inflater for the context
					LayoutInflater vi =
							(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					v = vi.inflate(R.layout.inbox_row, null);

					if (v == null) {
						throw new IllegalStateException("Could not inflate the image row");
					}

					holder = new ViewHolder(
							(TextView) v.findViewById(R.id.inboxRow_username),
							(TextView) v.findViewById(R.id.inboxRow_lastMessage),
							(TextView) v.findViewById(R.id.inboxRow_date),
							(LoadingImage) v.findViewById(R.id.inboxRow_icon));

					v.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final InboxRow o = current_item.get(position);
				if (o != null) {
					// The name list holds comma-separated entries split by "__::__"; each entry
					// contributes its second part. For example, "a__::__Ann,b__::__Bob" yields
					// "Ann,Bob,", and an entry without the separator adds an empty name.
					String[] users = o.getuserNameList().split(",");
					String userlist = "";
					for (String s : users) {
						String[] parts = s.split("__::__");
						userlist += (parts.length > 1 ? parts[1] : "") + ",";
					}
					// Splitting the whole string on the separator alone makes nameparts[0] the
					// first entry's leading part, which the icon choice below compares against.
					String[] nameparts = o.getuserNameList().split("__::__");
					String[] iconlist = new String[0];

					if (o.getuserIconList() != null) {
						iconlist = o.getuserIconList().split("__::__");
					}

					if (nameparts.length == 2) {
						String s = nameparts[1];
					}
					// Drops the trailing comma. The loop adds one comma per entry and split
					// returns at least one entry, so the string is never empty here.
					userlist = userlist.substring(0, userlist.length() - 1);

					holder.sender.setText(userlist);
					holder.sender.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					holder.sender.setLayoutParams(params);

					//remove un-needed view
					holder.message.setVisibility(View.GONE);
					holder.date.setVisibility(View.GONE);

					if (users.length < 3 && iconlist.length < 3) {
						// A member without a picture leaves the icon list short: the person icon.
						holder.picker.setImageResource(R.drawable.contact_chat_icon);
					} else if (users.length < 3) {
						// With at most two entries, the icon comes from the second icon part when
						// the first part equals the first entry's leading part and is not this
						// user's id. Otherwise it comes from the third part, and only its first
						// comma-separated URL is used.
						String[] icn = iconlist[0].equals(nameparts[0]) && !myid.equals(iconlist[0]) ?
								iconlist[1].split(",") :
								iconlist[2].split(",");
						holder.picker.setImageUrl(icn[0]);
					} else {
						// Three or more entries always get the group icon.
						holder.picker.setImageResource(R.drawable.group_chat);
					}
				}

				// A new listener is set on every bind, so it captures this row's InboxRow even
				// when the view is recycled.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						ArrayList<Uri> imageUris = new ArrayList<Uri>();
						String extraString = "";
						ThreadInfo mViewThread = null;
						// Only the id is filled in, and ThreadActivity receives this object as
						// Thread.info.
						mViewThread = new ThreadInfo();
						mViewThread.setId(o.getId());
						Intent imgintent = getActivity().getIntent();
						String action = imgintent.getAction();
						String type = imgintent.getType();

						if (Intent.ACTION_SEND.equals(action) && type != null) {
							if (type.startsWith("video/")) {
								type = "incomingvideo";
								imageUris.add((Uri) imgintent.getParcelableExtra(Intent.EXTRA_STREAM));
							} else if (type.startsWith("image/")) {
								type = "incomingimage";
								imageUris.add((Uri) imgintent.getParcelableExtra(Intent.EXTRA_STREAM));
							} else if (type.startsWith("text/")) {
								type = "incomingtext";
								extraString = imgintent.getStringExtra(Intent.EXTRA_TEXT);
								if (extraString == null) {
									Object extraText = imgintent.getExtras() != null ? imgintent.getExtras().get(Intent.EXTRA_TEXT) : null;
									extraString = extraText != null ? extraText.toString() : "";
								}
							}
						} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
							if (type.startsWith("image/")) {
								type = "incomingimage";
							} else {
								type = "incomingvideo";
							}
							imageUris = imgintent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
						}

						// A tap without shared content does nothing. Otherwise the thread opens,
						// and the host finishes so the picker closes.
						if ((imageUris != null && imageUris.size() > 0) || ((extraString != null) && (!extraString.equals("")))) {
							Intent i = new Intent(PopUpShareFragment.this.getActivity(), ThreadActivity.class);
							i.putExtra("Thread.info", mViewThread);

							if (imageUris.size() > 0) {
								i.putExtra(type, imageUris);
							} else if ((extraString != null) && (!extraString.equals(""))) {
								i.putExtra(type, extraString);
							}

							startActivity(i);
							PopUpShareFragment.this.getActivity().finish();
						}
					}
				});
			} catch (Exception ignored) {
			}

			return v;
		}
	}
}
