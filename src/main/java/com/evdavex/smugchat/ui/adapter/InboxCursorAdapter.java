/*
 * Binds inbox cursor rows, one per conversation thread, to row views that show an icon, a name
 * label, a date, the last message and an unread badge. The constructor fixes the user's own id.
 * bindView uses that id to tell whether the last message was the user's, and to drop the user from
 * name and icon lists. newView creates a view holder once per row view. bindView copies the row
 * into ContentValues, fills the holder's views, attaches click listeners that report the thread id
 * to the registered listener, and hands the badge to the optional BadgeLoader.
 */
package com.evdavex.smugchat.ui.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.parse.DateParser;
import com.evdavex.smugchat.info.provider.ContactReader;
import com.evdavex.smugchat.ui.element.Badge;
import com.evdavex.smugchat.ui.element.LoadingImage;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class InboxCursorAdapter extends CursorAdapter {

    private BadgeLoader badgeLoader;

    /**
     * Compared with sender ids and with the id part of "id__::__value" list entries; it may be
     * null when no source supplies it.
     */
    private final String ownId;

    public interface OnThreadClickedListener {
        public void updateInboxRowLastView(String threadId);
        public void onThreadClicked(String threadId, String displayName);
        public void onThreadLongClicked(String threadId);
    }

    private OnThreadClickedListener threadClicker;

    public InboxCursorAdapter(Context context, Cursor c, String ownId) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);

        // Get the self ID here
        if(ownId != null) {
            this.ownId = ownId;
        }
        else {
            SmugApplication app = SmugApplication.getInstance();
            if(app.getSmugUser() != null && app.getSmugUser().getSelfInfo() != null) {
                this.ownId = SmugApplication.getInstance().getSmugUser().getSelfInfo().getId();
            }
            else {
                this.ownId = app.getStringPreference("SmugChat.userinfo.item", null);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View v = LayoutInflater.from(context).inflate(R.layout.inbox_row,
                viewGroup, false);
        if(v != null){
            InboxViewHolder holder = new InboxViewHolder(
                    (LoadingImage)v.findViewById(R.id.inboxRow_icon),
                    (TextView)v.findViewById(R.id.inboxRow_username),
                    (TextView)v.findViewById(R.id.inboxRow_date),
                    (EmojiconTextView)v.findViewById(R.id.inboxRow_lastMessage),
                    (Badge)v.findViewById(R.id.inboxRow_badge));
            holder.lastMessage.setText("");
            holder.userLabel.setText("");
            holder.lastMessage.setVisibility(View.VISIBLE);
            holder.userLabel.setVisibility(View.VISIBLE);
            // The holder is stored as the tag so bindView can reach the child views without
            // calling findViewById on each bind.
            v.setTag(holder);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ContentValues row = new ContentValues();
        // Copying the row first lets the columns be read by name, with missing or null values
        // coming back as null.
        DatabaseUtils.cursorRowToContentValues(cursor, row);

        final String threadId = row.getAsString("_id");
        Long threadSince = row.getAsLong("latest_view");
        // Without a recorded last view, the latest login time becomes the cutoff passed to the
        // badge loader.
        if(threadSince == null) threadSince = SmugApplication.getInstance().getLatestLoginTime();
        final Long delivery = row.getAsLong("message_ts");
        final String body = row.getAsString("message");
        final String senderId = row.getAsString("last_sender_id");
        final String senderIcon = row.getAsString("last_sender_icon");
        final String iconListStr = row.getAsString("user_icon_list");
        final String userNames = row.getAsString("user_name_list");

        final InboxViewHolder viewHolder = (InboxViewHolder)view.getTag();
        if(viewHolder != null) {
            boolean isSelf;
            // The user's own messages are recognised either by the literal sender id "Self" or by
            // matching ownId, both ignoring case.
            if((senderId != null && senderId.equalsIgnoreCase("Self"))||(ownId != null && ownId.equalsIgnoreCase(senderId))) {
                isSelf = true;
            } else {
                isSelf = false;
            }

            viewHolder.lastMessage.setText(body);

            if(isSelf) {
                // Look for an icon that isn't the user's
                if(iconListStr != null && !iconListStr.isEmpty()) {
                    // The icon list is comma-separated "id__::__url" entries, and the first entry
                    // whose id differs from ownId supplies the icon. Example: with ownId "7",
                    // "7__::__a,9__::__b" uses b. Entries that do not split into exactly two parts
                    // are skipped, and if none qualifies the icon is left as it was.
                    String[] nameItems = iconListStr.split(",");
                    for(String nameItem : nameItems) {
                        if(nameItem != null && nameItem.length() > 0) {
                            String[] parts = nameItem.split("__::__");
                            if(parts.length == 2 && !parts[0].equals(ownId)) {
                                // URLs containing that marker fall back to the bundled contact
                                // icon.
                                if(!parts[1].contains("facebook.com/null")) {
                                    viewHolder.icon.setImageUrl(parts[1]);
                                } else {
                                    viewHolder.icon.setImageResource(R.drawable.contact_chat_icon);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            else {
                if (senderIcon != null && senderIcon.length() != 0 && !senderIcon.contains("facebook.com/null"))
                    viewHolder.icon.setImageUrl(senderIcon);
                else
                    viewHolder.icon.setImageResource(R.drawable.contact_chat_icon);

            }

            // A missing timestamp is formatted as 0.
            viewHolder.dateLabel.setText(DateParser.getInboxTimestamp(delivery != null?delivery:0));

            String userLabel = "";
            if(userNames != null) {
                // Treats the label as a phone number when it is 3 to 24 pieces, each a digit run
                // or digits followed by a separator, optionally led by "+". For example, "+12 345
                // 678" matches as "+", "12 ", "345 ", "678".
                if (userNames.matches("^[+]?([0-9]*[\\.\\s\\-\\(\\)]|[0-9]+){3,24}$")) {
                    // If the label is a phone number, check for a contact
                    ContactReader.ContactData data = ContactReader.getContactInfoFromPhone(context, userNames);
                    if(data != null && data.name != null)
                        userLabel = data.name;
                    else
                        userLabel = userNames;
                    } else {
                    String[] nameparts = userNames.split("__::__");
                    String[] icons = new String[0];
                    if(iconListStr != null) {
                        icons = iconListStr.split("__::__");
                    }


                    // Just select the first one
                    if (nameparts.length == 2) {
                        // Applies when the whole name list is a single "id__::__name" pair; the
                        // joined names below may replace it.
                        userLabel = nameparts[1];
                    }

                    // Remove "You" from the list
                    HashMap<String, String> nameHash = new HashMap<String, String>();
                    String[] nameItems = userNames.split(",");
                    if(nameItems != null) {
                        for(String nameItem : nameItems) {
                            String[] parts = nameItem.split("__::__");
                            if(parts != null && parts.length == 2) {
                                nameHash.put(parts[0], parts[1]);
                            }
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    for(Map.Entry<String, String> e : nameHash.entrySet()) {
                        try{
                            // Ids are compared as integers after trimming, so " 5" equals "5". An
                            // entry whose id does not parse, or any entry when ownId does not
                            // parse, is logged and left out. HashMap iteration order decides the
                            // order of the joined names.
                            if(ownId == null || !(Integer.valueOf(e.getKey().trim()).equals(Integer.valueOf(ownId.trim()))))
                                sb.append(", ").append(e.getValue());
                        } catch (Exception ex) {
                            Log.d("InboxCursorAdapter.bindView()", ex.getMessage());
                        }
                    }

                    // Drops the leading ", "; when every name was filtered out, the earlier label
                    // stays.
                    if(sb.length() > 2) {
                        userLabel = sb.substring(2);
                    }

                    // More than two name entries shows the group icon. Otherwise an icon list that
                    // splits into exactly two parts supplies the URL, unless that icon is the user's.
                    if(nameItems != null && nameItems.length > 2) {
                        // This replaces any icon already set from the sender earlier in this bind.
                        viewHolder.icon.setImageResource(R.drawable.group_chat);
                    }
                    else if(icons.length == 2 && !icons[0].equals(ownId)) {
                        viewHolder.icon.setImageUrl(icons[1]);
                    }
                }
             }
            viewHolder.icon.setVisibility(View.VISIBLE);
            // Display this regardless of icon loader status
            viewHolder.userLabel.setVisibility(View.VISIBLE);

           viewHolder.userLabel.setText(userLabel);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(threadClicker != null) {
                    threadClicker.updateInboxRowLastView(threadId);
                    // Marks the thread as viewed before opening it; no display name is passed, so
                    // the listener has to resolve it.
                    threadClicker.onThreadClicked(threadId, null);
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns true only when a listener took the long press; otherwise the platform
                // treats it as unhandled.
                boolean handled = false;

                if(threadClicker != null) {
                    threadClicker.onThreadLongClicked(threadId);
                    handled = true;
                }

                return handled;
            }
        });

        // The badge goes through a WeakReference so a pending load does not keep a recycled row
        // view reachable; the thread id also serves as the tag.
        if(badgeLoader != null && viewHolder != null)
            badgeLoader.bindThreadBadge(threadId, threadSince, new WeakReference<Badge>(viewHolder.badge), threadId);
    }

    public void setOnThreadClickedListener(OnThreadClickedListener cl) {
        threadClicker = cl;
    }

    public void setBadgeLoader(BadgeLoader loader) {
        badgeLoader = loader;
    }

    // Simple box for references to views of the layout
    private static class InboxViewHolder {
        InboxViewHolder(LoadingImage icon, TextView userLabel,
                        TextView dateLabel, EmojiconTextView lastMessage, Badge badge) {
            this.icon = icon;
            this.userLabel = userLabel;
            this.dateLabel = dateLabel;
            this.lastMessage = lastMessage;
            this.badge = badge;
        }
        final LoadingImage icon;
        final TextView userLabel;
        final TextView dateLabel;
        final EmojiconTextView lastMessage;
        final Badge badge;
    }

    /**
     * Receives, for each bound thread, the cutoff timestamp worked out in bindView.
     */
    public interface BadgeLoader {
        public void bindThreadBadge(String threadId, long timestamp, WeakReference<Badge> weakBadge, String tag);
    }
}
