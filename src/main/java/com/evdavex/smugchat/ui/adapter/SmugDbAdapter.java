/*
 * Presents rows from a closeable database iterator as list items, moving the iterator relative to
 * its last position instead of loading every row. setIterator closes the previous iterator and
 * records the new size and starting position. Those values come from a SortedMergeIterator
 * directly, or otherwise from the Android database results. getItem turns a requested position
 * into a relative move, and getView hides a row when no item comes back. Subclasses decide how
 * views are created and bound and what each row's id is.
 */
package com.evdavex.smugchat.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evdavex.smugchat.info.SortedMergeIterator;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;

import org.jetbrains.annotations.Nullable;

public abstract class SmugDbAdapter<E> extends BaseAdapter {
    /**
     * Guards iterator swaps and the stored size.
     */
    final Object lock = new Object();
    final Context ctx;
    /**
     * Position the iterator is taken to be at; getItem moves relative to it.
     */
    long currentIndex = 0;
    int currentSize = 0;
    private CloseableIterator<E> iterator;

    public SmugDbAdapter(final Context ctx, final CloseableIterator<E> iterator) {
        this.ctx = ctx;
        setIterator(iterator);
    }

    protected Context getContext() {
        return ctx;
    }

    /**
     * Method to swap the iterator out of the database.
     *
     * @param iterator the new iterator; ignored when null
     */
    public void setIterator(final CloseableIterator<E> iterator) {
        synchronized (lock) {
            if (iterator != null) {
                // The previous iterator is closed before the new one is kept.
                if (this.iterator != null) {
                    this.iterator.closeQuietly();
                }
                this.iterator = iterator;
                currentIndex = 0;
                // A merge iterator reports its own size and position; otherwise the count and
                // cursor position of the raw results are used, and absent results give size 0.
                if (iterator instanceof SortedMergeIterator) {
                    currentSize = ((SortedMergeIterator) iterator).getSize();
                    currentIndex = ((SortedMergeIterator) this.iterator).getIndex();
                } else {
                    final AndroidDatabaseResults r = (AndroidDatabaseResults) iterator.getRawResults();
                    if (r != null) {
                        currentSize = r.getCount();
                        currentIndex = r.getPosition();
                    } else {
                        currentSize = 0;
                    }
                }
            }
            Log.v("SmugDbAdapter", "Current DB Total size: " + String.valueOf(currentSize));
        }
    }

    @Override
    public int getCount() {
        // A merge iterator's size is read fresh on each call without the lock; other iterators
        // return the size captured at the last swap.
        if (iterator instanceof SortedMergeIterator) {
            return ((SortedMergeIterator) iterator).getSize();
        } else {
            synchronized (lock) {
                return currentSize;
            }
        }
    }

    /**
     * Get items at i , uses cursor relative moving to do it.
     */
    @Override
    public E getItem(int i) {
        // Example: with currentIndex 3, position 7 moves the iterator by 4 and position 1 moves it
        // by -2. If the move throws, the old index is restored and null is returned.
        long oldIndex = currentIndex;
        int diff = (i) - (int) currentIndex;
        E obj = null;
        try {
            obj = iterator.moveRelative(diff);
            currentIndex = i;
        } catch (Exception e) {
            currentIndex = oldIndex;
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public abstract long getItemId(int i);

    @Nullable
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // createView runs only when there is no recycled view, and its result may be null.
        if (view == null) {
            view = createView(viewGroup);
        }
        E data = getItem(i);
        //bind the view if its valid
        if (view != null && data != null) {
            bindView(view, data);
            view.setVisibility(View.VISIBLE);
        } else if (view != null) {
            // Makes item invisible since no data to show
            view.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Abtract function to create the view
     */
    abstract View createView(ViewGroup viewGroup);

    /**
     * Bind the view to the data
     */
    abstract void bindView(View view, E data);
}
