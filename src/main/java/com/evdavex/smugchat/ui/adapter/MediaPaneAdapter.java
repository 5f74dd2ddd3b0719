/*
 * Backs a ViewPager whose pages are GalleryItem views built from a list of media items of any
 * type. instantiateItem creates a page, tags it with its item, lets the subclass bind it, adds it
 * to the container at full size and caches it by item. The item, not the view, is returned as the
 * page key, so a subclass's isViewFromObject has to match a view to that item. The cache lets
 * pauseCurrentPlay pause playback on every page created so far.
 */
package com.evdavex.smugchat.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evdavex.smugchat.ui.element.GalleryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MediaPaneAdapter<E>
        extends PagerAdapter {
    /**
     * List of all the media files in the adapters
     */
    final ArrayList<E> mediaList = new ArrayList<E>();
    /**
     * List of all the cached views
     */
    final HashMap<E, GalleryItem> pagesCached = new HashMap<E, GalleryItem>();
    Context ctx;

    /**
     * media must not be null, since swapMediaData iterates over it.
     */
    public MediaPaneAdapter(final Context context, final Iterable<E> media) {
        swapMediaData(media);
        ctx = context;
    }

    protected Context getContext() {
        return ctx;
    }

    protected ArrayList<E> getMediaList() {
        return mediaList;
    }

    protected HashMap<E, GalleryItem> getPageCache() {
        return pagesCached;
    }

    /**
     * Replaces the whole list under its lock; pages already in pagesCached stay there.
     */
    public void swapMediaData(final Iterable<E> data) {
        synchronized (mediaList) {
            mediaList.clear();
            for (E e : data) {
                mediaList.add(e);
            }
        }
    }

    /**
     * A null array is ignored; otherwise the items are appended in order under the list's lock.
     */
    public void addMedia(E... data) {
        if (data != null) {
            synchronized (mediaList) {
                Collections.addAll(mediaList, data);
            }
        }
    }

    @Override
    public int getCount() {
        synchronized (mediaList) {
            return mediaList.size();
        }
    }

    @Override
    public abstract boolean isViewFromObject(View view, Object o);

    E getItem(int pos) {
        synchronized (mediaList) {
            return mediaList.get(pos);
        }
    }

    @Override
    public E instantiateItem(final ViewGroup container, final int position) {
        GalleryItem gi = new GalleryItem(getContext());
        final E item = getItem(position);
        gi.setTag(item);
        bindView(gi, item);
        container.addView(gi, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        synchronized (pagesCached) {
            // Keyed by item, so for equal items the later page replaces the earlier cache entry.
            pagesCached.put(item, gi);
        }
        return item;
    }

    protected abstract void bindView(GalleryItem gi, E item);

    /**
     * Calls pausePlayer on each page in the cache, whether or not it is still showing.
     */
    public void pauseCurrentPlay() {
        final Iterator<Map.Entry<E, GalleryItem>> iter = pagesCached.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<E, GalleryItem> entry = iter.next();
            final GalleryItem gi = entry.getValue();
            gi.pausePlayer();
        }
    }

}
