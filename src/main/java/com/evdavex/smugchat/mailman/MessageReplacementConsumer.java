/*
 * Replaces a locally created placeholder message with the version the server returns. On success
 * the server's attachments are saved, the message writer swaps the placeholder for the server
 * message, and the placeholder's attachment rows and local media files are removed. On error, the
 * placeholder and its attachments are marked failed and saved instead.
 */
package com.evdavex.smugchat.mailman;

import android.util.Log;

import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;

import java.io.File;
import java.util.ArrayList;

class MessageReplacementConsumer extends InfoConsumer<MessageInfo> {

    /**
     * This is the placeholder message that was built before the server replied.
     */
    final MessageInfo tmp;
    final DbSpool spool;

    public MessageReplacementConsumer(DbSpool db, MessageInfo message) {
        spool = db;
        tmp = message;
    }

    @Override
    public void consume(MessageInfo info) {
        if (info.getPhotoCollection() != null && !info.getPhotoCollection().isEmpty())
            spool.getPhotoWriter().save(info.getPhotoCollection());

        spool.getMessageWriter().swap(tmp, info);

        cleanUpTemp();
    }

    @Override
    public void error(String code, String message) {
        super.error(code, message);
        failTemp();
    }

    void cleanUpTemp() {
        if (tmp.getPhotoCollection() != null && !tmp.getPhotoCollection().isEmpty()) {
            spool.getPhotoWriter().delete(tmp.getPhotoCollection());

            for (AttachmentInfo photo : tmp.getPhotoCollection()) {
                if (photo != null) {
                    if (photo.getPhotoPath() != null
                            && photo.getPhotoPath().indexOf("http") != 0) {
                        File oldPhoto = new File(photo.getPhotoPath());
                        if (oldPhoto.exists() && !oldPhoto.delete())
                            LOGD("photo might not have been deleted: [%s]", oldPhoto.getAbsolutePath());
                    }
                    if (photo.getVideoPath() != null
                            && photo.getVideoPath().indexOf("http") != 0) {
                        File oldVideo = new File(photo.getVideoPath());
                        if (oldVideo.exists() && !oldVideo.delete())
                            LOGD("video might not have been deleted: [%s]", oldVideo.getAbsolutePath());
                    }
                }
            }
        }
    }

    void failTemp() {
        if (tmp.getPhotoCollection() != null && !tmp.getPhotoCollection().isEmpty()) {
            // The attachments are flagged in place, and the copied list is what gets saved.
            ArrayList<AttachmentInfo> photos = new ArrayList<>(tmp.getPhotoCollection());
            for (AttachmentInfo photo : photos) {
                if (photo != null)
                    photo.setFailed(true);
            }
            spool.getPhotoWriter().save(photos);
        }
        tmp.setFailed(true);
        spool.getMessageWriter().save(tmp);
    }

    void LOGD(String format, Object... args) {
        Log.d(this.getClass().getSimpleName(), String.format(format, args));
    }
}
