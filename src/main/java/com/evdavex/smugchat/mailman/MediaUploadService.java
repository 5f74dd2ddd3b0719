/*
 * Uploads a photo, or a video with its still image, as a multipart form to one of two upload
 * endpoints, and records the outcome on the attachment row. An Upload intent builds the form on
 * the service thread and hands it to FileUploader on the application thread pool. The handler
 * class then either schedules a Success intent back to this service, which saves the server's
 * version of the attachment, or restarts Upload with one fewer retry. Once the retry count drops
 * below zero, the attachment is saved as failed instead. Progress flows through the application
 * object, which the handler treats as a MediaUploadTracker.
 */
package com.evdavex.smugchat.mailman;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.parse.StreamJsonParser;
import com.evdavex.smugchat.net.FileCache;
import com.evdavex.smugchat.net.FileUploader;
import com.evdavex.smugchat.net.ProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;

public class MediaUploadService extends SmugIntentService {

    /**
     * Success is private because only the upload handler below sends it back to this service.
     */
    public static final class Actions {
        public static final String Upload = "Uploader.Upload";
        private static final String Success = "Finished.Uploading";
    }

    public static final class Arguments {
        public static final String MediaInfo = "Uploader.AttachmentInfo";
        private static final String OldMediaInfo = "Uploader.AttachmentInfo.old";
        public static final String RetryCount = "Uploader.RetryCount";
    }

    private static long ServiceSerialNo = 0;

    public MediaUploadService() {
        super("MediaUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ServiceSerialNo++;
        String action = intent.getAction();

        if (Actions.Upload.equals(action)) {
            if (intent.hasExtra(Arguments.MediaInfo)) {
                // A missing count starts at 4 and each failure resends with one less, so an
                // attachment gets five attempts (4 down to 0) before the value -1 marks it failed.
                int retries = intent.getIntExtra(Arguments.RetryCount, 4);
                AttachmentInfo mediaInfo = intent.getParcelableExtra(Arguments.MediaInfo);
                if (mediaInfo != null) {
                    if (retries >= 0)
                        sendFile(mediaInfo, retries);
                    else {
                        // The retries are used up, so the failure flag is persisted instead of
                        // uploading again.
                        mediaInfo.setFailed(true);
                        getSmugApplication().getDbSpool().getPhotoWriter().save(mediaInfo);
                    }
                }
            }
        } else if (Actions.Success.equals(action) && intent.hasExtra(Arguments.MediaInfo)) {
            // This is the attachment parsed from the server response, with the local id, thread,
            // message and ordinal already copied in by the handler.
            AttachmentInfo info = (AttachmentInfo) intent.getParcelableExtra(Arguments.MediaInfo);
            getSmugApplication().getDbSpool().getPhotoWriter().save(info);
        }
    }

    /**
     * For a video, the form gets an optional duration field, the video stream as video[0] and the
     * still as video[1]; for a photo, it gets the still as file. Part names join the thread id, a
     * fixed suffix and the source extension, so thread 42 with a.jpg gives 42_snap.jpg. After
     * adding the session token the upload starts asynchronously, and this method returns before it
     * finishes.
     */
    private void sendFile(AttachmentInfo attachment, int retry) {
        DbSpool db = getSmugApplication().getDbSpool();

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        File stillFile;
        String stillExt;
        String stillMime;

        stillFile = new File(attachment.getPhotoPath());
        // The extension is the text after the last dot; a name with no dot yields the whole name,
        // because lastIndexOf gives -1 and adding 1 makes 0. MimeTypeMap returns null for an
        // extension it does not know.
        stillExt = stillFile.getName().substring(stillFile.getName().lastIndexOf(".") + 1);
        stillMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(stillExt);

        if (attachment.isVideo()) {
                File videoFile = new File(attachment.getVideoPath());
                String videoExt = videoFile.getName().substring(videoFile.getName().lastIndexOf(".") + 1);
                String videoMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(videoExt);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(videoFile);
                    retriever.setDataSource(fis.getFD());
                    // The retriever reports the duration as a string of milliseconds; dividing by
                    // 1000.0 gives seconds, so "12345" becomes 12.345. A missing value makes
                    // Long.valueOf throw NumberFormatException, which is caught below, and the
                    // form is then sent without a duration.
                    Double videoDuration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).longValue() / 1000.0;

                    builder.addTextBody("duration", String.format(Locale.US, "%.3f", videoDuration));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The descriptor stream is closed here whether or not the metadata was read.
                try {
                    if (fis != null)
                        fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The size is read up front and returned from getContentLength, so the body
                // reports a known length instead of the -1 an InputStreamBody gives by default.
                final long fileSize = videoFile.length();
                try {
                    builder.addPart("video[0]", new InputStreamBody(
                            new BufferedInputStream(new FileInputStream(videoFile)),
                            ContentType.create(videoMime),
                            attachment.getThreadId() + "_video." + videoExt) {

                        @Override
                        public long getContentLength() {
                            return fileSize;
                        }
                    });
                } catch (FileNotFoundException e) {
                    // If the video cannot be opened, the attachment is marked failed at once, with
                    // no retry.
                    e.printStackTrace();
                    attachment.setFailed(true);
                    db.getPhotoWriter().save(attachment);
                    return;
                }

                builder.addBinaryBody("video[1]", stillFile, ContentType.create(stillMime),
                        attachment.getThreadId() + "_video_thumb." + stillExt);
        } else {
            builder.addBinaryBody("file", stillFile, ContentType.create(stillMime),
                    attachment.getThreadId() + "_snap." + stillExt);
        }

            builder.addTextBody("session_id", getSmugApplication().getSessionToken());

            final String uploadPath;
            // Videos and photos go to different endpoints, matching their different form layouts.
            if (attachment.isVideo())
                uploadPath = "https://media.upload.example/image/video2";
            else
                uploadPath = "https://media.upload.example/image/upload";

            final SmugApplication progressTracker = getSmugApplication();

            // Double.MIN_VALUE is the smallest positive double, so progress is reported as just
            // above zero before any bytes are sent.
            progressTracker.updateMediaUploadProgress(attachment, Double.MIN_VALUE);

            new FileUploader().uploadOnWorker(getSmugApplication().getThreadPool(), uploadPath, builder,
                                              new MessageMediaUploadHandler(getSmugApplication(),
                                                                            attachment, retry,
                                                                            new ProgressListener() {
                                                                                @Override
                                                                                public void updateProgress(long total, long progress) {
                                                                                    // This is the fraction of bytes sent, from 0 to 1;
                                                                                    // the handler's throttle decides which calls reach
                                                                                    // here.
                                                                                    double partial = progress / (double) total;
                                                                                    progressTracker.updateMediaUploadProgress(attachment, partial);
                                                                                }
                                                                            }));
    }

    /**
     * Both lookups read the local path that consumeUploadResponse saved under a server media path.
     */
    public static String getUploadedVideo(Context mContext, String remoteVideo) {
        return FileCache.getLocalMediaPath(mContext, remoteVideo);
    }

    public static String getUploadedPhoto(Context mContext, String remotePhoto) {
        return FileCache.getLocalMediaPath(mContext, remotePhoto);
    }

    /**
     * Receives the upload outcome for one attachment. A parsed response leads to a delayed Success
     * intent, and any failure restarts the Upload action with retry reduced by one. The
     * constructor casts the SmugApplication to MediaUploadTracker, so the application must
     * implement it or construction throws.
     */
    static class MessageMediaUploadHandler implements FileUploader.UploadHandler {

        final AttachmentInfo mMediaInfo;
        final LocalBroadcastManager mBroadcaster;
        final Context mContext;
        final ProgressListener mProgressListener;
        final MediaUploadTracker mTracker;
        final FileCache fc;
        /**
         * This flag is set only once a response has been parsed and the Success intent scheduled;
         * it is checked after the stream closes to decide whether to retry.
         */
        boolean sent = false;
        final int retry;
        /**
         * Holds the progress value last forwarded to the listener, which the throttle in
         * updateProgress compares against.
         */
        long mLastProgress;

        public MessageMediaUploadHandler(SmugApplication ctx, AttachmentInfo media, int retryCount, ProgressListener listener) {
            mContext = ctx;
            mMediaInfo = media;
            retry = retryCount;
            mBroadcaster = LocalBroadcastManager.getInstance(ctx);
            mProgressListener = listener;
            mTracker = (MediaUploadTracker) ctx;
            fc = ctx.getFileCache();
        }

        @Override
        public void consumeUploadResponse(InputStream stream) {
            try {
                AttachmentInfo returnedMedia;

                if (mMediaInfo.isVideo())
                    returnedMedia = new StreamJsonParser().parseVideoUploadResponse(new BufferedInputStream(stream));
                else
                    returnedMedia = new StreamJsonParser().parsePhotoUploadResponse(new BufferedInputStream(stream));

                if (returnedMedia != null) {
                    // Each server path is linked to the local file it came from, so
                    // getUploadedPhoto and getUploadedVideo can find the local copy later.
                    FileCache.saveLocalMediaPath(mContext, returnedMedia.getPhotoPath(), mMediaInfo.getPhotoPath());
                    if (mMediaInfo.isVideo())
                        FileCache.saveLocalMediaPath(mContext, returnedMedia.getVideoPath(), mMediaInfo.getVideoPath());
                    // The server object has no local identity, so the id, thread, message and
                    // ordinal are copied from the original before it is saved.
                    returnedMedia.setId(mMediaInfo.getId());
                    returnedMedia.setThreadId(mMediaInfo.getThreadId());
                    returnedMedia.setMessageId(mMediaInfo.getMessageId());
                    returnedMedia.setFailed(false);
                    returnedMedia.setOrdinal(mMediaInfo.getOrdinal());

                    mTracker.updateMediaUploadProgress(mMediaInfo, 1.0);
                    saveLocalMediaPaths(mMediaInfo, returnedMedia);
                    Intent returnIntent = new Intent(mContext, MediaUploadService.class);
                    returnIntent.setAction(Actions.Success);
                    returnIntent.putExtra(Arguments.OldMediaInfo, mMediaInfo);
                    returnIntent.putExtra(Arguments.MediaInfo, returnedMedia);
                    // deliver the result to the service one second later
                    PendingIntent delayed = PendingIntent.getService(mContext, mMediaInfo.hashCode(), returnIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    // The request code is the original attachment's hash code and
                    // FLAG_CANCEL_CURRENT is set, so a later success for an attachment with the
                    // same hash replaces one that is still pending.
                    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    // RTC does not wake a sleeping device; the alarm is delivered when the device
                    // is next awake.
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, delayed);
                    sent = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null)
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

            // A null parse result or any exception leaves sent false, which triggers a retry.
            if (sent == false)
                fileUploadError();
        }

        @Override
        public void consumeUploadResponse(InputStream stream, String oldfilename, String messageid) {
            // The file name and message id are not needed, so handling is the same as the
            // one-argument form.
            consumeUploadResponse(stream);
        }

        @Override
        public void fileUploadError() {
            // The same attachment is resent to the Upload action; once retry - 1 goes below zero,
            // onHandleIntent saves it as failed.
            Intent returnIntent = new Intent(mContext, MediaUploadService.class);
            returnIntent.setAction(Actions.Upload);
            returnIntent.putExtra(Arguments.MediaInfo, mMediaInfo);
            returnIntent.putExtra(Arguments.RetryCount, retry - 1);
            mContext.startService(returnIntent);
        }

        @Override
        public void updateProgress(long total, long progress) {
            if (mProgressListener != null) {
                // This is the change since the last forwarded value, as a percent of the total.
                // While mLastProgress is 0 every call passes; after that an update passes only if
                // it is more than 2% ahead. For example, with total 1000 and last 100, progress
                // 120 is dropped and 121 is forwarded.
                double deltaProgressPercent = ((double) progress - (double) mLastProgress) / (double) total * 100;
                if (mLastProgress == 0 || deltaProgressPercent > 2) {
                    mLastProgress = progress;
                    mProgressListener.updateProgress(total, progress);
                }

            }
        }

        void saveLocalMediaPaths(AttachmentInfo local, AttachmentInfo server) {
            FileCache.saveLocalMediaPath(mContext, server, local);
        }
    }

    /**
     * Implemented by the application object, which receives upload progress values from 0 to 1 for
     * an attachment.
     */
    public interface MediaUploadTracker {
        public interface Broadcast {
            String MediaUpdated = "MediaUploadService.MediaUploadTracker.Broadcast.MediaUpdated";
        }

        public interface BroadcastArgument {
            String MediaInfo = "MediaUploadTracker.BroadcastArgument.AttachmentInfo";
            String Progress = "MediaUploadTracker.BroadcastArgument.progress.double";
        }

        double getMediaUploadProgress(AttachmentInfo mediaInfo);
        void updateMediaUploadProgress(AttachmentInfo mediaInfo, double progress);
    }
}
