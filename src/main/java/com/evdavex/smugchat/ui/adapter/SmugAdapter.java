/*
 * Base for ArrayAdapters of InfoObject items, rendering each item with a row layout chosen by the
 * subclass unless the item is marked as a loading placeholder. A placeholder always gets a newly
 * inflated loading row. Other items reuse the recycled view or inflate the row layout, then
 * fillView fills it and may return a different view.
 */
package com.evdavex.smugchat.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.info.obj.InfoObject;

import java.util.List;

public abstract class SmugAdapter<E extends InfoObject>
        extends ArrayAdapter<E> {
    private int rowId; //rowId for the type of row

    public SmugAdapter(final Context context, final int resourceId,
                       final List<E> items) {
        super(context, resourceId, items);
        rowId = resourceId;
    }

    abstract protected View fillView(View v, E info);

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        E info = getItem(position);
        View retView = null;
        Context context = getContext();
        // getContext() is cast to Activity to reach its inflater, so the adapter must be built
        // with an Activity.
        if (info.LOADING_INFO) /* Loading View */ {
            // The recycled view is ignored for placeholders, so each placeholder gets its own
            // loading row.
            retView = (((Activity) context)).getLayoutInflater()
                    .inflate(R.layout.loading_row, null);
        } else {

            retView = convertView;

            if (retView == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();

                // Inflated against parent for its layout params but not attached, since the list
                // attaches the returned view itself.
                retView = inflater.inflate(rowId, parent, false);
                if (retView == null) {
                    return retView;
                }
            }
            // Whatever fillView returns is shown, so a subclass may substitute another view.
            retView = fillView(retView, info);
        }

        return retView;
    }
}
