/*
 * Reads the server's reply to an audio message upload and turns it into a MessageInfo for the
 * consumer given at construction. The whole response is read into a string and parsed as JSON.
 * Only an object with a message key counts as success; every other outcome, including a null
 * stream, unreadable text or malformed JSON, ends in fileUploadError, which reports an error to
 * the same consumer.
 */
package com.evdavex.smugchat.mailman;

import android.support.v4.content.LocalBroadcastManager;

import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.net.FileUploader;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

class AudioMessageUploadHandler implements FileUploader.UploadHandler {
   private final InfoConsumer<MessageInfo> mMessageConsumer;
   final LocalBroadcastManager mBroadcaster;

   public AudioMessageUploadHandler(LocalBroadcastManager bcaster, InfoConsumer<MessageInfo> messageConsumer) {
      this.mMessageConsumer = messageConsumer;
      this.mBroadcaster = bcaster;
   }

   @Override
   public void consumeUploadResponse(InputStream stream) {
      // The short form passes no file name and no message id.
      consumeUploadResponse(stream, null, null);
   }

   @Override
   public void consumeUploadResponse(InputStream stream, String oldFileName, String messageId) {
      boolean success = false;
      if (stream != null) {
         try {
            String response = CharStreams.toString(new InputStreamReader(
                    new BufferedInputStream(stream)));
            JSONObject result = new JSONObject(response);
            if (result.has("message")) {
               success = true;
               mMessageConsumer.consume(new MessageInfo(result.getJSONObject("message")));
            }
         } catch (IOException e) {
            fileUploadError();
            e.printStackTrace();
         } catch (JSONException e) {
            fileUploadError();
            e.printStackTrace();
         } finally {
            // The stream is closed whether or not reading succeeded; a null stream never reaches
            // this block.
            try {
               stream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      if (!success) {
         fileUploadError();
      }
   }

   @Override
   public void fileUploadError() {
      mMessageConsumer.error("MailmanService", "Problems uploading the file");
   }

/**
 * Progress is not reported for audio uploads.
 */
@Override
public void updateProgress(long totalSize, long partialSize) {
}
}
