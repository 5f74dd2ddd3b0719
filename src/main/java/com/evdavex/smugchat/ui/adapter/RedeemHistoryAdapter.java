/*
 * Shows a list of redemption records, one inflated row per record, with the record's name and
 * value in two text views. The list passed to the constructor is both given to ArrayAdapter and
 * kept as historyList. getCount, getItem and getView read historyList directly. Rows are recycled
 * through a small holder stored as each view's tag.
 */
package com.evdavex.smugchat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.ui.activity.HomeActivity;
import com.evdavex.smugchat.ui.element.RedeemHistoryView;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class RedeemHistoryAdapter extends ArrayAdapter<RedeemHistoryView.RedeemHistoryObject> {
    /**
     * Replaced in the constructor by the caller's list.
     */
    private ArrayList<RedeemHistoryView.RedeemHistoryObject> historyList = new ArrayList<RedeemHistoryView.RedeemHistoryObject>();
    Context ctx = null;
    private LayoutInflater mInflater;


    public RedeemHistoryAdapter(Context context, ArrayList<RedeemHistoryView.RedeemHistoryObject> objectsList) {
        super(context, R.layout.redeem_history_list_row, objectsList);
        this.ctx = context;
        this.historyList = objectsList;
        // The inflater is taken only from a HomeActivity context; with any other context mInflater
        // stays null.
        if (ctx instanceof HomeActivity) {
            mInflater = ((HomeActivity) ctx).getLayoutInflater();
        }
    }


    @Override
    public void add(RedeemHistoryView.RedeemHistoryObject object) {
        super.add(object);
    }


    @Override
    public int getCount() {
        return historyList.size();
    }

    @Override
    public RedeemHistoryView.RedeemHistoryObject getItem(int position) {
        return historyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @Nullable
    public View getView(int i, View convertView, ViewGroup parent) {
        RedeemHistoryRowHolder holder = null;

        // A new row stores a holder for its two text views as its tag, and a recycled row reads
        // that tag back, so recycled rows are expected to have been created here.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.redeem_history_list_row, null);
            if (convertView != null) {
                holder = new RedeemHistoryRowHolder((TextView) convertView.findViewById(R.id.redeem_type)
                        , (TextView) convertView.findViewById(R.id.redeem_value));
                convertView.setTag(holder);
            }
        } else {
            holder = (RedeemHistoryRowHolder) convertView.getTag();
        }
        if (holder != null) {
            holder.redeemType.setText(historyList.get(i).getRedeemName());
            holder.redeemValue.setText(historyList.get(i).getRedeemValue());
        }
        return convertView;
    }

    /**
     * Keeps the two text views of one row so a recycled row needs no repeated findViewById
     * lookups.
     */
    private class RedeemHistoryRowHolder {
        final TextView redeemType;
        final TextView redeemValue;

        RedeemHistoryRowHolder(TextView rn, TextView rv) {
            this.redeemType = rn;
            this.redeemValue = rv;

        }
    }
}
