/*
 * Carries upload progress between components through the app-local LocalBroadcastManager.
 * getUpdateIntent packs an attachment with its total and partial sizes into an UploadProgress
 * broadcast. Listeners receive these broadcasts after registerForProgress and stop after
 * unregisterReceiver.
 */
package com.evdavex.smugchat.mailman;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.info.obj.AttachmentInfo;

/**
 * A global facility provided for communication of events,
 * which can be observed by anyone wanting to listen
 */
public final class Mailbox {
   
   /**
    * @return a general intent, representing an upload progress update.
    */
   protected static Intent getUpdateIntent(AttachmentInfo mediaInfo, long totalSize, long partialSize) {
      // The intent names no component, so it reaches only receivers registered with the
      // UploadProgress filter.
      Intent broadcast = new Intent();
      broadcast.setAction(Broadcast.UploadProgress);
      broadcast.putExtra(BroadcastParameter.MediaData, mediaInfo);
      broadcast.putExtra(BroadcastParameter.MediaSize, totalSize);
      broadcast.putExtra(BroadcastParameter.MediaProgress, partialSize);
      return broadcast;
   }
   
   /**
    * 
    * @return the upload progress update {@link IntentFilter}. 
    */
   protected static IntentFilter getUpdateIntentFilter() {
      // Matches on the action alone, with no data or category, so every intent from
      // getUpdateIntent passes.
      IntentFilter filter = new IntentFilter();
      filter.addAction(Broadcast.UploadProgress);
      return filter;
   }
   /**
    * In order to receive broadcasts related to upload progress,
    * in-app, the listener is registered with the given
    * {@link LocalBroadcastManager} for the upload progress {@link IntentFilter}.
    */
   public static void registerForProgress(LocalBroadcastManager lbm, UploadUpdateListener listener) {
      // LocalBroadcastManager.registerReceiver takes a BroadcastReceiver, so UploadUpdateListener
      // must be one; the same instance has to be passed to unregisterReceiver.
      lbm.registerReceiver(listener, getUpdateIntentFilter());
   }
   
   /**
    * Unregister a previously registered listener
    */
   public static void unregisterReceiver(LocalBroadcastManager lbm, UploadUpdateListener uul) {
      lbm.unregisterReceiver(uul);
   }
   
   /**
    * Private, so outside code can reach this action only through getUpdateIntent and
    * getUpdateIntentFilter.
    */
   private static final class Broadcast {
      public static final String UploadProgress = "Mailbox.uploadProgress";
   }
   
   /**
    * These parameters are to be found present as extras in the
    * {@link Intent} received by a {@link Mailbox} listener. 
    */
   public static final class BroadcastParameter {
      /**
       * MediaData holds the AttachmentInfo; MediaSize and MediaProgress hold longs and must be
       * read with getLongExtra.
       */
      public static final String MediaData = "Media.AttachmentInfo";
      public static final String MediaSize = "Media.TotalSize";
      public static final String MediaProgress = "Media.PartialSize";
   }
}
