/*
 * Feeds a list or grid with MediaThumbnailView cells for an in-memory list of items, leaving
 * per-item binding to subclasses. The list can be replaced or appended to, and item ids are simply
 * positions.
 */
package com.evdavex.smugchat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evdavex.smugchat.ui.element.MediaThumbnailView;

import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.annotations.Nullable;

public abstract class MediaThumbnailAdapter<E>
        extends BaseAdapter {
    final ArrayList<E> mediaList = new ArrayList<E>();
    final Context ctx;

    public MediaThumbnailAdapter(final Context ctx, Iterable<E> media) {
        this.ctx = ctx;
        setMedia(media);
    }

    /**
     * media must not be null; the old contents are cleared first, under the list's lock.
     */
    public void setMedia(Iterable<E> media) {
        synchronized (mediaList) {
            mediaList.clear();
            for (E e : media) {
                mediaList.add(e);
            }
        }
    }

    public void addMedia(E... media) {
        if (media != null) {
            synchronized (mediaList) {
                Collections.addAll(mediaList, media);
            }
        }
    }

    Context getContext() {
        return ctx;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public E getItem(int i) {
        return mediaList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so an item's id changes when items before it are inserted or the list
        // is replaced.
        return i;
    }

    @Nullable
    @Override
    public MediaThumbnailView getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view of any other type is dropped and a new thumbnail created, so bindView
        // always receives a MediaThumbnailView.
        if (!(view instanceof MediaThumbnailView)) {
            view = new MediaThumbnailView(getContext());
        }
        bindView((MediaThumbnailView) view, getItem(i));
        return ((MediaThumbnailView) view);
    }

    protected abstract void bindView(MediaThumbnailView view, E media);
}
