/*
 * Holds an ORMLite attachment iterator together with the row count of its Android results and a
 * read position that resets to zero on each swap. Each swap happens under a private lock.
 */
package com.evdavex.smugchat.ui.adapter;

import android.content.Context;

import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;

import java.util.HashMap;

public class PhotoImageProducer {
    final Object lock = new Object();
    Context context;
    CloseableIterator<AttachmentInfo> iterator;
    long currentIndex = 0;
    int currentSize = 0;
    String thisDate;
    String prevDate;
    final HashMap<String, UserInfo> threadImages = new HashMap<>();

    /**
     * The iterator is stored before setIterator runs, so setIterator treats it as the current one
     * and does not close it.
     */
    public PhotoImageProducer(Context context, CloseableIterator<AttachmentInfo> iterator) {
        this.context = context;
        this.iterator = iterator;
        thisDate = "";
        prevDate = "";
        setIterator(iterator);
    }


    /**
     * A null iterator is ignored. The raw results are cast to AndroidDatabaseResults, so the
     * iterator must come from ORMLite's Android backend; their row count becomes currentSize.
     */
    public void setIterator(final CloseableIterator<AttachmentInfo> iterator) {
        synchronized (lock) {
            if (iterator != null) {
                // only close a previous iterator, never the one being set
                if (this.iterator != null && this.iterator != iterator) {
                    this.iterator.closeQuietly();
                }
                this.iterator = iterator;
                currentIndex = 0;
                AndroidDatabaseResults results = ((AndroidDatabaseResults) iterator.getRawResults());
                currentSize = results.getCount();
            }
        }
    }
}
