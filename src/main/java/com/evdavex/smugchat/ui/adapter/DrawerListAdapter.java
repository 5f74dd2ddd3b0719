/*
 * Backs a navigation drawer list that mixes non-clickable section headers with icon-and-label
 * items, each item carrying its own click listener. getView checks isSection on each Item to
 * choose the layout and the cast. It inflates a new view on every call instead of reusing
 * convertView, since the two kinds use different layouts. Items are added through addSectionHeader
 * and addDrawerItem.
 */
package com.evdavex.smugchat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavex.smugchat.R;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class DrawerListAdapter extends ArrayAdapter<DrawerListAdapter.Item> {
    private LayoutInflater inflater;

    public DrawerListAdapter(Context context) {
        super(context, R.layout.drawer_item, new ArrayList<DrawerListAdapter.Item>());

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Nullable
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Item item = getItem(position);

        // With a null item or a null inflater, the convertView passed in is returned unchanged,
        // and that may be null.
        if(item != null && inflater != null) {
            if(item.isSection()) {
                SectionHeader sh = (SectionHeader) item;

                v = inflater.inflate(R.layout.drawer_section_item, null);

                if(v != null) {
                    // Clearing the listeners and long-click keeps a header row from reacting to
                    // touches.
                    v.setOnClickListener(null);
                    v.setOnLongClickListener(null);
                    v.setLongClickable(false);

                    ((TextView) v.findViewById(R.id.drawer_section)).setText(sh.title);
                }
            }
            else {
                DrawerItem di = (DrawerItem) item;

                v = inflater.inflate(R.layout.drawer_item, null);

                if(v != null) {
                    ((ImageView) v.findViewById(R.id.drawerItem_icon)).setImageResource(di.iconResource);
                    ((TextView) v.findViewById(R.id.drawerItem_label)).setText(di.label);

                    // The item's listener is attached directly to the row; a null listener leaves
                    // the row without a click handler.
                    v.setOnClickListener(di.listener);
                }
            }
        }

        return v;
    }

    public void addSectionHeader(String label) {
        add(new SectionHeader(label));
    }

    public void addDrawerItem(int iconResource, String label, View.OnClickListener listener) {
        add(new DrawerItem(iconResource, label, listener));
    }

    /**
     * isSection decides which concrete class getView casts to, so each implementation must answer
     * consistently with its own type.
     */
    public interface Item {
        public abstract boolean isSection();
    }

    public static class SectionHeader implements Item {
        public final String title;

        public SectionHeader(String title) {
            this.title = title;
        }

        @Override
        public boolean isSection() {
            return true;
        }
    }

    public static class DrawerItem implements Item {
        public final int iconResource;
        public final String label;
        public final View.OnClickListener listener;

        public DrawerItem(int iconResource, String label, View.OnClickListener listener) {
            this.iconResource = iconResource;
            this.label = label;
            this.listener = listener;
        }

        @Override
        public boolean isSection() {
            return false;
        }
    }
}
