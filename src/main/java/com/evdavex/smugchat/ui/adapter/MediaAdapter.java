/*
 * Turns rows of a media store cursor into MediaThumbnailView cells for either videos or images.
 * Column indexes are read by initColumns in the constructor and again whenever the cursor is
 * swapped or changed. bindView then uses those indexes to build a gallery object from each row's
 * id and data path. A caller-supplied collection of selected paths decides which cells are shown
 * checked, and addSelectedMedia adds to that same collection. Each bound thumbnail is also
 * recorded against the path it currently shows.
 */
package com.evdavex.smugchat.ui.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore.Video;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evdavex.smugchat.info.obj.GalleryImageObject;
import com.evdavex.smugchat.info.obj.GalleryMediaObject;
import com.evdavex.smugchat.info.obj.GalleryVideoObject;
import com.evdavex.smugchat.ui.element.MediaThumbnailView;

import java.util.Collection;
import java.util.WeakHashMap;

/**
 * Binds a cursor to a Media Store and displays the data all fancy like.
 */
public class MediaAdapter
        extends CursorAdapter {
    /**
     * Values for mediaType; bindView and extractObject build image objects for any value other
     * than TYPE_VIDEOS.
     */
    public static final int TYPE_VIDEOS = 0;
    public static final int TYPE_IMAGES = 1;
    /**
     * Maps each thumbnail view to the data path it was last bound to; weak keys let views that are
     * no longer referenced drop out, and bindView updates the map while holding the map's own
     * monitor.
     */
    final WeakHashMap<MediaThumbnailView, String> itemLookup = new WeakHashMap<MediaThumbnailView, String>();
    final int mediaType;
    /**
     * Paths currently selected, shared with the caller; bindView reads it while holding the
     * collection's own monitor.
     */
    final Collection<String> selectedMedia;
    final Context ctx;
    //columns for elements
    int nameColumn;
    int dataColumn;
    int idColumn;
    int mimeColumn;
    int thumbColumn;
    ViewGroup.LayoutParams childParams;

    public MediaAdapter(final Context ctx, final Cursor c, final ViewGroup.LayoutParams childParams, final int mediaType,
                        final Collection<String> selectedMedia) {
        super(ctx, c, 0);
        initColumns(c);
        this.childParams = childParams;
        this.mediaType = mediaType;
        this.ctx = ctx;
        this.selectedMedia = selectedMedia;
    }

    void LOGV(String string, Object... args) {
        Log.v(getClass().getSimpleName(), String.format(string, args));
    }

    /**
     * Looks columns up by name because a new cursor may order its columns differently; a null
     * cursor sets every index to -1.
     */
    void initColumns(Cursor c) {
        if (c != null) {
            idColumn = c.getColumnIndex(Video.Media._ID);
            dataColumn = c.getColumnIndex(Video.Media.DATA);
            nameColumn = c.getColumnIndex(Video.Media.DISPLAY_NAME);
            mimeColumn = c.getColumnIndex(Video.Media.MIME_TYPE);
            if (isVideo()) {

            }
            // The thumbnail index points at the same DATA column as dataColumn.
            thumbColumn = c.getColumnIndex(Video.Media.DATA);
        } else {
            idColumn = dataColumn = nameColumn = mimeColumn = thumbColumn = -1;
        }
    }

    boolean isVideo() {
        return mediaType == TYPE_VIDEOS;
    }

    boolean isImages() {
        return mediaType == TYPE_IMAGES;
    }

    Context getContext() {
        return ctx;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Cursor swapCursor(final Cursor newCursor) {
        Cursor c = super.swapCursor(newCursor);
        initColumns(newCursor);
        return c;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // changeCursor replaces the cursor the same way, so the indexes are refreshed here too.
        super.changeCursor(cursor);
        initColumns(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return new MediaThumbnailView(context);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // The data path serves as the view tag, the key checked against the selection and the
        // value stored in itemLookup.
        if (view != null && cursor != null) {
            final String dataUri = cursor.getString(dataColumn);
            final Long itemId = cursor.getLong(idColumn);
            final GalleryMediaObject gmo;
            if (mediaType == TYPE_VIDEOS) {
                gmo = new GalleryVideoObject(itemId, dataUri);
            } else {
                gmo = new GalleryImageObject(itemId, dataUri);
            }
            view.setTag(dataUri);
            view.setLayoutParams(childParams);
            if (view instanceof MediaThumbnailView) {
                MediaThumbnailView item = ((MediaThumbnailView) view);
                item.setMediaData(getContext().getContentResolver(), gmo);
                boolean selected;
                synchronized (selectedMedia) {
                    selected = selectedMedia.contains(dataUri);
                }
                item.setChecked(selected);
                // Removing the view before putting it keeps one entry per view, now pointing at
                // the newly bound path.
                synchronized (itemLookup) {
                    if (itemLookup.containsKey(item)) {
                        itemLookup.remove(item);
                    }
                    itemLookup.put(item, dataUri);
                }
            }
        }
    }

    /**
     * Returns true only when the path was not already selected; a duplicate leaves the collection
     * unchanged and returns false.
     */
    public boolean addSelectedMedia(final String mediaPath) {
        boolean added = false;
        if (!selectedMedia.contains(mediaPath)) {
            selectedMedia.add(mediaPath);
            added = true;
        }
        return added;
    }

    public GalleryMediaObject getGalleryObject(int row) {
        // CursorAdapter.getItem returns the adapter's cursor moved to row, so the object is built
        // from that row.
        Cursor c = (Cursor) getItem(row);
        return extractObject(c);
    }

    GalleryMediaObject extractObject(Cursor c) {
        return (mediaType == TYPE_VIDEOS ?
                new GalleryVideoObject(c.getLong(idColumn), c.getString(dataColumn)) :
                new GalleryImageObject(c.getLong(idColumn), c.getString(dataColumn)));
    }
}
