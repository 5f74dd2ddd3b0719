/*
 * Shows one thumbnail per media bucket, labelled with the bucket's display name and the file count
 * from a column named numFiles. It reuses MediaAdapter's cursor handling but overrides initColumns
 * to read the bucket columns, choosing video or image column names by mediaType. bindView is
 * overridden to label and count each cell. No selection is tracked, because each instance gives
 * its parent a new empty list.
 */
package com.evdavex.smugchat.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evdavex.smugchat.info.obj.GalleryImageObject;
import com.evdavex.smugchat.info.obj.GalleryMediaObject;
import com.evdavex.smugchat.info.obj.GalleryVideoObject;
import com.evdavex.smugchat.ui.element.MediaThumbnailView;

import java.util.ArrayList;

/**
 * Section the bucket names.
 */
public class MediaBucketAdapter
        extends MediaAdapter {
    /**
     * Indexes into the bucket cursor; countCol is -1 when the cursor has no numFiles column.
     */
    int bucketNameCol;
    int countCol;
    int mediaDataCol;
    int mediaIdCol;
    /**
     * Passed to each thumbnail's setHeight; 0 leaves the thumbnail's height unchanged.
     */
    int heightCol;

    ViewGroup.LayoutParams childParams;

    public MediaBucketAdapter(final Context ctx, final Cursor c, final ViewGroup.LayoutParams childParams, final int mediaType) {
        super(ctx, c, childParams, mediaType, new ArrayList<String>());
        this.childParams = childParams;
        heightCol = 0;
    }

    public MediaBucketAdapter(final Context ctx, final Cursor c, final ViewGroup.LayoutParams childParams, final int mediaType, final int heightCol) {
        super(ctx, c, childParams, mediaType, new ArrayList<String>());
        this.childParams = childParams;
        this.heightCol = heightCol;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // A row is skipped when the id, bucket name or data column is missing; countCol is not
        // checked here.
        if (mediaIdCol >= 0 && bucketNameCol >= 0 && mediaDataCol >= 0) {
            String mediaPath = cursor.getString(mediaDataCol);
            Long mediaId = cursor.getLong(mediaIdCol);
            String label = cursor.getString(bucketNameCol);
            final GalleryMediaObject gmo;
            if (mediaType == TYPE_VIDEOS) {
                gmo = new GalleryVideoObject(mediaId, mediaPath);
            } else {
                gmo = new GalleryImageObject(mediaId, mediaPath);
            }
            if (view instanceof MediaThumbnailView) {
                ((MediaThumbnailView) view).setMediaData(getContext().getContentResolver(), gmo);
                if (heightCol != 0)
                    ((MediaThumbnailView) view).setHeight(heightCol);
                ((MediaThumbnailView) view).setLabel(label);
                ((MediaThumbnailView) view).setCount(cursor.getInt(countCol));
            }
        }
    }

    @Override
    void initColumns(Cursor c) {
        if (c != null) {
            countCol = c.getColumnIndex("numFiles");
            Log.v("MediaBucketAdapter", "Count column is " + countCol);
            if (isVideo()) {
                bucketNameCol = c.getColumnIndex(Video.Media.BUCKET_DISPLAY_NAME);
                mediaDataCol = c.getColumnIndex(Video.Media.DATA);
                mediaIdCol = c.getColumnIndex(Video.Media._ID);
            } else if (isImages()) {
                bucketNameCol = c.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME);
                mediaDataCol = c.getColumnIndex(Images.Media.DATA);
                mediaIdCol = c.getColumnIndex(Images.Media._ID);
            } else {
                bucketNameCol = mediaDataCol = mediaIdCol = -1;
            }
        }
        super.initColumns(c);
    }


    /**
     * Moves the adapter's cursor to pos and reads that row's bucket display name.
     */
    public String getBucketName(int pos) {
        Cursor c = (Cursor) getItem(pos);
        return c.getString(bucketNameCol);
    }

}
