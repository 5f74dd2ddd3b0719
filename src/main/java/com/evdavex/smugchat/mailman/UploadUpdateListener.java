/*
 * Forwards upload progress broadcasts to the listeners registered for the attachment they name.
 * Listeners are grouped per attachment in mListenerMap, and every method locks it, so registration
 * and delivery may come from different threads. Each per-attachment set is backed by a
 * WeakHashMap, so a listener not referenced elsewhere can drop out without removeListener.
 */
package com.evdavex.smugchat.mailman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.net.ProgressListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

public class UploadUpdateListener extends BroadcastReceiver {

    /**
     * Keyed by AttachmentInfo, so lookups depend on its equals and hashCode matching between the
     * broadcast copy and the registered one.
     */
    final HashMap<AttachmentInfo, Set<ProgressListener>> mListenerMap =
            new HashMap<AttachmentInfo, Set<ProgressListener>>();
    @Override
    public void onReceive(Context context, Intent intent) {
        // All three extras must be present, otherwise the broadcast is ignored.
        if(intent.hasExtra("Media.AttachmentInfo") && intent.hasExtra("Media.TotalSize") && intent.hasExtra("Media.PartialSize")) {
            AttachmentInfo updated = intent.getParcelableExtra("Media.AttachmentInfo");
            synchronized (mListenerMap) {
                if(mListenerMap.containsKey(updated) && mListenerMap.get(updated) != null) {
                    for(ProgressListener pl : mListenerMap.get(updated)) {
                        long total = intent.getLongExtra("Media.TotalSize", 0);
                        long progress = intent.getLongExtra("Media.PartialSize", 0);
                        pl.updateProgress(total, progress);
                    }
                }
            }
        }
    }

    /**
     * The first listener for an attachment creates its weak set. Returns this so registrations can
     * be chained.
     */
    public UploadUpdateListener addProgressListener(AttachmentInfo p, ProgressListener pl) {
        synchronized (mListenerMap) {
            if(mListenerMap.containsKey(p) && mListenerMap.get(p) != null) {
                mListenerMap.get(p).add(pl);
            }
            else {
                Set<ProgressListener> listenerSet = Collections.newSetFromMap(new WeakHashMap<ProgressListener, Boolean>());
                listenerSet.add(pl);
                mListenerMap.put(p, listenerSet);
            }
            return this;
        }
    }
    public void clearListeners() {
        synchronized (mListenerMap) {
            mListenerMap.clear();
        }
    }
    public void removeListener(AttachmentInfo p, ProgressListener pl) {
        synchronized (mListenerMap) {
            // Removing the last listener leaves an empty set under the key; only clearListeners
            // removes entries.
            if(mListenerMap.containsKey(p) && mListenerMap.get(p) != null) {
                mListenerMap.get(p).remove(pl);
            }
        }
    }
}
