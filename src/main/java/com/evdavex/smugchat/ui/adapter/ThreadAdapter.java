/*
 * Binds conversation messages from a database iterator into list rows. Each row shows the sender's
 * icon and name, then either text, sorted media previews or an audio player, and a status line
 * with the date and read receipts. Members, per-user last view times and per-message attachments
 * are held in maps. The setters replace these maps; bindView and getItem read them, and getItem
 * attaches each message's stored attachments before the row is bound. getView places section
 * headers with an ad after the superclass call, using the thisDate that bindView last stored and
 * the section date of the row above. Tapping a preview opens a media viewer, and a long press
 * offers deletion through the hosting activity.
 */
package com.evdavex.smugchat.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.AdInfo;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.info.parse.DateParser;
import com.evdavex.smugchat.net.FileCache;
import com.evdavex.smugchat.ui.activity.MediaPreviewActivity;
import com.evdavex.smugchat.ui.activity.ThreadActivity;
import com.evdavex.smugchat.ui.activity.UserDetailsActivity;
import com.evdavex.smugchat.ui.element.ConversationMediaPreview;
import com.evdavex.smugchat.ui.element.LoadingImage;
import com.evdavex.smugchat.ui.element.MessageAudio;
import com.evdavex.smugchat.ui.element.MessageText;
import com.evdavex.smugchat.ui.element.RowAdvertisement;
import com.evdavex.smugchat.ui.frag.ThreadFragment;
import com.google.common.collect.ArrayListMultimap;
import com.j256.ormlite.dao.CloseableIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Thread size decides layout: more than two users in threadUsers is treated as a group, which
 * shows sender names and lists reader names.
 */
public class ThreadAdapter extends SmugDbAdapter<MessageInfo> implements ThreadFragment.ThreadAdapter {

    /**
     * Used for dialogs and intents; the listeners cast it to Activity, and deletion requires it to
     * be a ThreadActivity.
     */
    private Context context;
    /**
     * Messages whose sender equals this id are drawn as the local user's, and this id is left out
     * of read receipts.
     */
    private final String ownUserId;

    /**
     * Ad shown under each section header; it starts as an empty AdInfo and setAdInfo replaces it.
     */
    private AdInfo ad;

    /**
     * Members keyed by user id; lookups give the sender's icon and names, and read receipts only
     * count users found here who are still alive.
     */
    private final HashMap<String, UserInfo> threadUsers = new HashMap<>();
    /**
     * Each member's last view time keyed by user id; a member has read a message when this time is
     * at least the message's sent timestamp.
     */
    private final HashMap<String,Long> mMessageReceiptMap = new HashMap<>();

    /**
     * Section date of the row bound most recently and of the row above it; getView and isHeader
     * compare them to place date headers.
     */
    private String thisDate, prevDate;

    /**
     * Attachments grouped by message id, filled by setImageData and attached to messages in
     * getItem.
     */
    private final ArrayListMultimap<String,AttachmentInfo> photoMap = ArrayListMultimap.create();

    private Pattern p = Pattern.compile("^[\\d() -]+\\+$");

	/**
	 * Request code passed when opening the media preview for a result.
	 */
	private static final int ACTION_VIEW_ITEM = 1000;

	/**
	 * Starts with empty header dates and an empty ad, then loads members from the map's keys and
	 * their view times from its values.
	 */
	public ThreadAdapter(Context context, String selfUserId, Map<UserInfo, Long> users, CloseableIterator<MessageInfo> iterator) {
        super(context, iterator);
        ownUserId = selfUserId;
        this.context = context;
        thisDate = "";
        prevDate = "";
        ad = new AdInfo();
        setThreadUsers(new ArrayList<>(users.keySet()));
        setViewTimes(users);
    }

    /**
     * Replaces the view times instead of merging them; if two users share an id, the last one read
     * wins.
     */
    public void setViewTimes(Map<UserInfo,Long>data){
        synchronized (mMessageReceiptMap) {
            mMessageReceiptMap.clear();
            for (Map.Entry<UserInfo, Long> e : data.entrySet()) {
                mMessageReceiptMap.put(e.getKey().getId(), e.getValue());
            }
        }
    }
    /**
     * Ignores null users and users without an id; a user whose id is already present replaces the
     * earlier entry.
     */
    public void addUser(UserInfo user) {
        if (user != null && user.getId() != null) {
            threadUsers.put(user.getId(), user);
        }
    }

    private UserInfo getUser(String id) {
        return threadUsers.get(id);
    }

    /**
     * Clears the members first, so a null collection leaves the thread with no users.
     */
    private void setThreadUsers(Collection<UserInfo> newUsers) {
        synchronized (threadUsers) {
            threadUsers.clear();
            if (newUsers != null) {
                for (UserInfo u : newUsers) {
                    addUser(u);
                }
            }
        }
    }

    /**
     * Drops all earlier attachments before regrouping; several attachments with one message id all
     * stay in that message's list.
     */
    public void setImageData(Iterable<AttachmentInfo> photoInfos) {
        synchronized (photoMap) {
            photoMap.clear();
            for (AttachmentInfo photo : photoInfos) {
                photoMap.put(photo.getMessageId(), photo);
            }
        }
    }

    /**
     * Derives a numeric id from the text after the first "m", skipping that letter and the one
     * after it: an id "m-57" gives 57. Ids with no "m", and positions without a message, give -1;
     * the remaining text must parse as a long.
     */
    @Override
    public long getItemId(int i) {
        MessageInfo mess = getItem(i);
        if(mess != null){
            String id = mess.getId();
            if(id.contains("m")){
                return Long.valueOf(id.substring(id.indexOf("m")+2));
            }
        }
        return -1;
    }

    /**
     * Inflates a row and caches its child views in a ThreadRowHolder tag, so binding does not look
     * them up again.
     */
    @Override
    View createView(ViewGroup parent) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.thread_row, parent, false);
        if (v != null) {
            ThreadRowHolder holder = new ThreadRowHolder((LoadingImage) v.findViewById(R.id.threadRow_icon), (MessageText) v.findViewById(R.id.threadRow_textContent),
                    (ViewGroup) v.findViewById(R.id.threadRow_mediaList),(MessageAudio) v.findViewById(R.id.threadRow_audioContent),(TextView) v.findViewById(R.id.threadRow_user),(TextView) v.findViewById(R.id.fail_message),
                    (TextView) v.findViewById(R.id.threadRow_date), (TextView) v.findViewById(R.id.threadRow_rowHeader), (RowAdvertisement) v.findViewById(R.id.threadRow_adSection));
            v.setTag(holder);
        }
        return v;
    }


	/**
	 * Asks for confirmation, then deletes the message held in the pressed preview's
	 * PhotoViewHolder through the host activity; returning true consumes the long press.
	 */
	private View.OnLongClickListener photoLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.MESSAGE_DELETE_CONFIRM))
					.setNegativeButton(context.getString(R.string.CANCEL), null)
					.setPositiveButton(context.getString(R.string.OKAY), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletion only happens when the context is a ThreadActivity, which is
							// then cast to the fragment host.
							if (context instanceof ThreadActivity) {
								PhotoViewHolder holder = (PhotoViewHolder) view.getTag();
								if (holder != null) {
									((ThreadFragment.ThreadFragmentHost) context).deleteMessage(holder.info);
								}
							}
						}
					}).show();
			return true;
		}
	};

	/**
	 * Tag on each media preview holding its position in the sorted list, its message and the full
	 * list; it is refreshed on every bind because previews are reused.
	 */
	private class PhotoViewHolder {
        public int index;
        public MessageInfo info;
        public ArrayList<AttachmentInfo> mediaList;
    }
	/**
	 * Opens the media viewer on the whole attachment list, scrolled to the tapped preview; the
	 * context must be an Activity.
	 */
	private View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PhotoViewHolder holder = (PhotoViewHolder) view.getTag();
			if (holder != null) {
                Intent i = new Intent(context, MediaPreviewActivity.class);

                i.putExtra("GalleryMedia", holder.mediaList);
                i.putExtra("ScrollPosition", holder.index);
                i.putExtra("MessageInfo.view", holder.info);
				((Activity)context).startActivityForResult(i, ACTION_VIEW_ITEM);
			}
		}
	};

    /**
     * Fills a recycled row, so each branch sets visibility explicitly instead of relying on what
     * an earlier message left behind.
     */
    @Override
	void bindView(View rowView, MessageInfo info) {
		ThreadRowHolder holder = (ThreadRowHolder) rowView.getTag();
        boolean compressing = false;
	    // Recorded for getView, which uses it as the header text.
	    thisDate = new DateParser().getSectionDate(info.getDisplayDate());
		boolean isOwnMessage = ownUserId.equals(info.getSenderId());
		// An SMS type of "2" also marks the message as the local user's, even when the sender id
		// differs.
		if(info.getSmsType() != null){
			if(info.getSmsType().equals("2")){
				isOwnMessage = true;
			}
		}
        final UserInfo sender;
		// With no sender id the row shows the plain label "User" and no icon.
		if(info.getSenderId() != null ){
			if(!isOwnMessage){
                sender = getUser(info.getSenderId());
                String iconUrl = null;
                if(sender != null)
                    iconUrl = sender.getIconUrl();
								holder.icon.setVisibility(View.VISIBLE);
								// A missing or empty URL, or one containing facebook.com/null,
								// falls back to the bundled contact icon.
								if(iconUrl==null || iconUrl.isEmpty() || iconUrl.contains("facebook.com/null")){
									holder.icon.setImageResource(R.drawable.contact_chat_icon);
								} else {
								  holder.icon.setImageUrl(iconUrl);
								}
                // Opens the sender's details; sender may be null when the id is not among the
                // members.
                holder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(holder != null){
                            Intent intent = new Intent(context, UserDetailsActivity.class);
                            intent.putExtra("User.info", sender);
                            ((Activity)context).startActivity(intent);
                        }
                    }
                });
                String name = "";
                if(sender != null){
                    name = sender.getLongName();
                }
                // SMS messages label the sender by its raw id; others use the member's long name,
                // or an empty label if the sender is unknown.
                if(info.getSmsThreadId() != null){
                    holder.userLabel.setText(info.getSenderId());
                } else {
                    holder.userLabel.setText(name);
                }
				}else{
					holder.icon.setVisibility(View.GONE);
				}
		}else {
			holder.userLabel.setText("User");
			holder.icon.setVisibility(View.GONE);
		}
		String bodystring = info.getBody();
		holder.content.setText(bodystring);
		if (isOwnMessage) {
			holder.content.setSelf();
			holder.icon.setVisibility(View.GONE);
			holder.userLabel.setVisibility(View.GONE);
			// Only own messages can show the failure notice; its visibility is read later as the
			// failed state when choosing the status text.
			if (info.getFailed()) {
				holder.failMessage.setVisibility(View.VISIBLE);
			}else {
				holder.failMessage.setVisibility(View.GONE);
			}
		}else {
			holder.failMessage.setVisibility(View.GONE);
            if(info.getSmsThreadId() != null)
                holder.content.setBubbleType("SMS");
            else
                holder.content.setBubbleType("SMUG");
            holder.content.setOther();
            holder.icon.setVisibility(View.VISIBLE);
			holder.userLabel.setVisibility(View.VISIBLE);
			// This date text is overwritten further down by the combined status and date line.
			holder.dateLabel.setText("  " + new DateParser(info.getDisplayDate()).getDate());
            holder.content.measure(0,0);
			holder.userLabel.measure(0, 0);
			holder.dateLabel.measure(0, 0);
		}
        // Each attachment path is swapped for its locally cached copy when FileCache has one,
        // which changes the AttachmentInfo itself.
        ArrayList<AttachmentInfo> testlist = new ArrayList<>();
        for(AttachmentInfo pi : info.getPhotoCollection()){
            String s =FileCache.getLocalMediaPath(context, pi.getPhotoPath());
            if(s != null && !s.equals("")){
                pi.setPhotoPath(s);
            }
            testlist.add(pi);
        }
        ArrayList<AttachmentInfo> mediaList = new ArrayList<>(testlist);
        // With media, the text bubble is hidden and the previews are shown; if any attachment is
        // still resampling, the message is marked as compressing.
        if(!mediaList.isEmpty()) {
            for(AttachmentInfo pi : mediaList){
                if(pi.getResampling()){
                    compressing = true;
                    break;
                }
            }
            holder.content.setVisibility(View.GONE);
            holder.content.setText(info.getId());
            holder.mediaList.setVisibility(View.VISIBLE);
            // Sorting the copy leaves the message's own collection order untouched, and the click
            // handlers index into this sorted list.
            Collections.sort(mediaList, AttachmentInfo.CompareOrdinal);

            int count = 0;
            boolean issticker = false;
            if (MessageInfo.MessageType.STICKER.equals(info.getMessageType())) {
                issticker = true;
            }
            for (AttachmentInfo photoInfo : mediaList) {
                // New previews are created only when the reused container has fewer children than
                // needed; existing ones are rebound in place.
                if (holder.mediaList.getChildCount() <= count) {
                    View view = new ConversationMediaPreview(getContext());
                    PhotoViewHolder photoViewHolder = new PhotoViewHolder();
                    view.setTag(photoViewHolder);
                    holder.mediaList.addView(view);
                    ((ConversationMediaPreview) view).setUploadProgressTracker(SmugApplication.getInstance());
                }
                View view = holder.mediaList.getChildAt(count);
                PhotoViewHolder photoViewHolder = (PhotoViewHolder) view.getTag();
				view.setVisibility(View.VISIBLE);
                photoViewHolder.index = count;
                photoViewHolder.info = info;
                photoViewHolder.mediaList = mediaList;
                ((ConversationMediaPreview) view).setPhotoInfo(SmugApplication.getInstance().getPicasso(),
										photoInfo, issticker);
                // Stickers cannot be opened in the viewer, but any preview can still be long
                // pressed for deletion.
                if (!issticker) {
                    view.setOnClickListener(photoClickListener);
                } else {
                    view.setOnClickListener(null);
                }
                view.setOnLongClickListener(photoLongClickListener);
                count++;
            }
            // Leftover previews from a message with more attachments are hidden rather than
            // removed.
            for (; count < holder.mediaList.getChildCount(); count++) {
                holder.mediaList.getChildAt(count).setVisibility(View.GONE);
            }

        } else {
            // Text-only rows reset the date label padding and hide the media container.
            holder.dateLabel.setPadding(0, 0, 0, 0);
            holder.mediaList.setVisibility(View.GONE);
            holder.content.setVisibility(View.VISIBLE);
        }
        holder.mediaList.setHorizontalScrollBarEnabled(false);

        long sentTs = info.getSentTs();
        StringBuilder sb = new StringBuilder();
        // Appends ", name" for each reader: a member other than the local user and the sender,
        // alive, whose view time is at or after sentTs. For readers A and B this gives ", A, B",
        // so a length over 2 means at least one reader, and substring(2) yields "A, B".
        for (Map.Entry<String, Long> e : mMessageReceiptMap.entrySet()) {
            if (e.getValue() != null && e.getValue() >= sentTs && e.getKey() != null
                    && !e.getKey().equals(ownUserId) && !e.getKey().equals(info.getSenderId())) {
                UserInfo u = threadUsers.get(e.getKey());
                if (u != null && u.getAlive()) {
                    sb.append(", ").append(u.getShortName());
                }
            }
        }
        // Messages from others keep this blank status and show only the date.
        String deliver = "  ";
        if (isOwnMessage) {
            // Order for own messages: compressing first, then read receipts, then sending or
            // delivered, and a blank status once failed.
            if (compressing) {
                deliver = ("<b>" + SmugApplication.getInstance().getResources().getString(R.string.DELIVER_COMPRESSING) + "</b>");
            } else if (sb.length() > 2 && !info.getPending() && holder.failMessage.getVisibility() == View.GONE) {//at least one other user has read it and the message is neither pending nor failed
                // Audio messages, or ones with no type, that have been read keep the blank status
                // instead of listing readers.
                if(info.getMessageType() != null && !info.getMessageType().equals(MessageInfo.MessageType.AUDIO)) {
                    String whoRead;
                    // Groups get a colon before the name list. In a thread of at most two users
                    // with one reader the names are dropped, leaving only the bold read-by text;
                    // in a group where A and B read, it becomes the bold read-by text followed by
                    // ": A, B".
                    whoRead = threadUsers.size() > 2 ? "<b>%s</b>: %s" : "<b>%s</b> %s";
                    deliver = String.format(Locale.US,
                            whoRead,
                            getContext().getString(R.string.READ_BY),
                            (threadUsers.size() <= 2 && sb.substring(2).split(", ").length <= 1) ? "" : sb.substring(2));
                }
            } else if(!info.getFailed()){
                deliver =("<b>" + (info.getPending() ?
                        getContext().getResources().getString(R.string.DELIVER_SENDING)
                      : getContext().getResources().getString(R.string.DELIVER_DELIVERED))) + "</b>";
           } else {
            deliver = " ";
           }
        }
        // The status and date are combined through the DELIVER_DATE format string and rendered as
        // HTML, so the bold tags above take effect.
        String dateLabelText = String.format(SmugApplication.getInstance().getResources().getString(R.string.DELIVER_DATE),
                deliver,
                new DateParser(info.getDisplayDate()).getDate());
        holder.dateLabel.setText(Html.fromHtml(dateLabelText));
        // A message with an audio URL replaces the date, name and text with the audio element,
        // which gets the status line as its own label.
        holder.audio.setAudioURL(info.getAudioAttachmentUrl(),info.getAudioDuration());
        if(!holder.audio.isEmpty()) {
            holder.dateLabel.setVisibility(View.GONE);
            holder.userLabel.setVisibility(View.GONE);
            holder.content.setVisibility(View.GONE);
            holder.audio.setVisibility(View.VISIBLE);
            if (isOwnMessage) {
                holder.audio.setSelf();
                // The label passed is the raw format result with its HTML tags; the current date
                // label text is used only if that result is empty.
                holder.audio.setLabels(dateLabelText.length()==0 && holder.dateLabel.getText() != null ? holder.dateLabel.getText().toString() : dateLabelText,"");
            } else {
                holder.audio.setOther();
                // In threads of at most two users the audio element carries no sender name; in
                // groups it carries the user label's current text.
                if(threadUsers.size() <= 2) {
                    holder.audio.setLabels(dateLabelText.length()==0 && holder.dateLabel.getText() != null ? holder.dateLabel.getText().toString() : dateLabelText,"");
                    holder.userLabel.setVisibility(View.GONE);
                } else {
                    holder.audio.setLabels(dateLabelText.length()==0 && holder.dateLabel.getText() != null ? holder.dateLabel.getText().toString() : dateLabelText,(holder.userLabel.getText() != null) ? holder.userLabel.getText().toString() : "");
                    holder.userLabel.setVisibility(View.VISIBLE);
                }
                        }
        }else{
            holder.audio.setVisibility(View.GONE);
            holder.dateLabel.setVisibility(View.VISIBLE);
        }
        // Final say on the name label: shown only for others' non-audio messages in groups,
        // overriding the visibility set earlier.
        if((!isOwnMessage) && threadUsers.size() > 2 && holder.audio.isEmpty()){
            holder.userLabel.setVisibility(View.VISIBLE);
        }else {
            holder.userLabel.setVisibility(View.GONE);
        }
        // Stored so the next row bound sees this row's section date, although getView recomputes
        // it from the item above.
        prevDate = thisDate;
	}

	/**
	 * The header check depends on bindView having set thisDate for this position during the
	 * superclass call.
	 */
	@Nullable
	@Override
	public View getView(int i, View view, ViewGroup parent) {
			View v = super.getView(i, view, parent);
			if (v != null) {
				ThreadRowHolder holder = (ThreadRowHolder) v.getTag();
				// The first row has no previous date and always gets a header; otherwise prevDate
				// comes from the item above, and stays as binding left it when that item is null.
				if (i == 0) {
					prevDate = "";
				} else {
					MessageInfo preInfo = getItem(i-1);
					if (preInfo != null) {
						prevDate = new DateParser().getSectionDate(preInfo.getDisplayDate());
					}
				}
				if (isHeader(i) || i == 0) {
					holder.rowHeader.setText(thisDate);
					holder.rowHeader.setVisibility(View.VISIBLE);
					// A null ad leaves the ad element's earlier content in place but still shows
					// it with the header.
					if(ad != null){
						holder.ad.setAd(ad);
					}
					holder.ad.setVisibility(View.VISIBLE);

				} else {
					holder.rowHeader.setText("");
					holder.rowHeader.setVisibility(View.GONE);
					holder.ad.setVisibility(View.GONE);
				}
                // -1 is MATCH_PARENT; a row whose view is GONE is given a height of 1 pixel
                // instead.
                AbsListView.LayoutParams show = new AbsListView.LayoutParams(-1, -1);
                AbsListView.LayoutParams hide = new AbsListView.LayoutParams(-1, 1);
                if (v.getVisibility() == View.GONE) {
                    v.setLayoutParams(hide);
                } else {
                    v.setLayoutParams(show);
                }
            }


			return v;
	}

    /**
     * Attaches the stored attachments for the message's id on every lookup; Guava's multimap
     * returns an empty list for ids without attachments, so each message is given a list.
     */
    @Override
    public MessageInfo getItem(int position) {
        MessageInfo message = super.getItem(position);
		if(message == null || photoMap == null) return message;
		synchronized (photoMap){
			message.attachPhotoCollection(photoMap.get(message.getId()));
		}
		return message;
	}


    /**
     * Takes effect for rows bound afterwards; a null value does not hide the ad, it only stops
     * updating the element.
     */
    public void setAdInfo(AdInfo info) {
        ad = info;
    }


    /**
     * Replaces all members; unlike addUser it does not skip users without an id, and the new count
     * changes the group layout of rows bound later.
     */
    @Override
    public void setUsers(Iterable<UserInfo> users) {
        synchronized (threadUsers) {
            threadUsers.clear();
            for (UserInfo u : users) {
                threadUsers.put(u.getId(), u);
            }
        }
    }

	/**
	 * Clears both dates, so the next header comparison starts fresh.
	 */
	@Override
	public void resetDateHeaders() {
		thisDate="";
		prevDate="";
	}

	/**
	 * A header is needed when this item's section date differs from prevDate; a missing item gives
	 * no header.
	 */
	private boolean isHeader(int position) {
		MessageInfo info = getItem(position);
		if (info != null) {
			if (!prevDate.equals(new DateParser().getSectionDate(info.getDisplayDate()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Child views of one row, created once in createView and reused by bindView and getView.
	 */
	private static class ThreadRowHolder {
		final LoadingImage icon;
		final MessageText content;
		final MessageAudio audio;
		final TextView dateLabel;
		final TextView userLabel;
		final TextView failMessage;
		final TextView rowHeader;
		final ViewGroup mediaList;
		final RowAdvertisement ad;


		ThreadRowHolder(LoadingImage userIcon, MessageText messageBody, ViewGroup mediaListView, MessageAudio audioBody, TextView userLabel,TextView failMessage, TextView dateLabel, TextView rowHeader, RowAdvertisement ad) {
			icon = userIcon;
			content = messageBody;
			this.userLabel = userLabel;
			this.failMessage = failMessage;
			this.mediaList = mediaListView;
            this.audio = audioBody;
			this.dateLabel = dateLabel;
			this.rowHeader = rowHeader;
			this.ad = ad;
		}
	}
}
