/*
 * Turns requests to send text, audio, image and video messages into pending placeholder messages
 * and carries them to the server. Each request builds a placeholder with a locally made id and
 * stores it through DbSpool. Text is posted at once, and audio is uploaded as a multipart form
 * with retries passed along in intent extras. Image and video attachments are saved and handed to
 * resolver, downsampler or thumbnailer services, then an alarm polls every two seconds through the
 * QueueMessage action until all attachments carry http paths. Deliver then posts the message, and
 * SentMessageWriteTask swaps the placeholder for the server's message.
 */
package com.evdavex.smugchat.mailman;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.BroadcastHub;
import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.db.DbHelper;
import com.evdavex.smugchat.info.db.DbSpool;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MessageInfo;
import com.evdavex.smugchat.info.obj.ThreadInfo;
import com.evdavex.smugchat.info.obj.UserInfo;
import com.evdavex.smugchat.net.FileUploader;
import com.evdavex.smugchat.net.SmugApiConnector;
import com.evdavex.smugchat.util.ComputeMD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Future;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.jetbrains.annotations.Nullable;

/**
 * <p/>
 * MailmanService posts new messages to threads.
 */
public class MailmanService extends SmugIntentService {

    private static final String TAG = "MailmanService";

    /**
     * Starting retry count placed in intent extras. For audio, a first call with 4 leaves 3, 2, 1,
     * then 0 remaining, so there are four attempts. For Deliver, the count runs 4, 3, 2, 1, 0 and
     * fails on an error at 0, so there are five attempts.
     */
    public static final int UPLOAD_RETRIES = 4;
    protected static final int UPDATE_PROGRESS_THRESHOLD = 2;

    /**
     * Just a simple way of sorting messages when creating them in place of their real counterparts.
     */
    private static int tempMessageSerial = 1;

    /**
     * Made once per service instance and placed in every temp message id, so ids built by
     * different instances differ even when the static serial repeats after a process restart.
     */
    private String keySeed = ComputeMD5.compute(String.valueOf(new Random().nextLong()));

    /**
     * Created lazily by getApi and then reused for the life of this instance.
     */
    private SmugApiConnector mApi;


    /**
     * Intent action strings handled by onHandleIntent. Only SendMessage is public. The private
     * actions are sent by this class to itself to drive polling, delivery, retry and failure.
     */
    public static final class Actions {

        public static final String SendMessage = "Message.send";

        private static final String QueueMessage = "MessageInfo.queue";

        private static final String Deliver = "Deliver.The.Mail";

        protected static final String ReportDownsampled = "Downsampling.Success";

        protected static final String ReportThumbnail = "AttachmentInfo.photoData.done";

        private static final String Fail = "Something.Failed";
        private static final String RetryAudioMessage = "RetryAudioMessage";
    }

    /**
     * Extra keys for those intents. The private keys carry the retry count, the attachment list
     * and the audio MIME type between one attempt and the next.
     */
    public static final class Arguments {

        public static final String ThreadInfo = "Arg.threadInfo";

        public static final String SenderInfo = "Arg.senderInfo";

        public static final String ImageFiles = "Arg.imageFiles";

        public static final String VideoFiles = "Arg.videoFiles";

        public static final String AudioFile = "Arg.audioFiles";

        public static final String MessageBody = "Arg.messageBody";

        public static final String OldMessageInfo = "Arg.oldMessageInfo";

        protected static final String TempMessage = "Temp.MessageInfo";

        protected static final String MediaInfo = "AttachmentInfo.arg";

        private static final String RetryCount = "Arg.CountRetries";

        private static final String MediaList = "List.AttachmentInfo";

        private static final String AudioUploadMime = "Arg.AudioRetryMime";

    }

    public MailmanService() {
        super("MailmanService");
    }

    /**
     * Schedules the first QueueMessage poll for a newly saved media message. The request code is
     * the message id's hashCode and the flag is FLAG_CANCEL_CURRENT, so a new schedule for the
     * same message cancels the PendingIntent of an earlier one. An RTC alarm does not wake the
     * device.
     */
    static void queueMessageSending(Context ctx, AlarmManager am, MessageInfo temp) {

        Intent queueIntent = new Intent(ctx, MailmanService.class);

        queueIntent.setAction(MailmanService.Actions.QueueMessage);
        queueIntent.putExtra(MailmanService.Arguments.TempMessage, temp);

        PendingIntent delayedIntent = PendingIntent.getService(ctx, temp.getId().hashCode(), queueIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        //check the message again in two seconds
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, delayedIntent);
    }

    /**
     * Dispatches the incoming action: sending new messages, queueing and delivering media messages,
     * retrying audio uploads and marking messages as failed.
     *
     * @param intent the Intent to be processed
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Actions.ReportThumbnail.equals(action)) {
                final AttachmentInfo updated = intent.getParcelableExtra(Arguments.MediaInfo);

                downSampleVideo(updated);
            } else if (Actions.RetryAudioMessage.equals(action)) {
                // A retry intent without a count falls back to the full UPLOAD_RETRIES.
                int retries = intent.getIntExtra(Arguments.RetryCount, UPLOAD_RETRIES);

                uploadAudioFile((MessageInfo) intent.getParcelableExtra(Arguments.TempMessage),
                        intent.getStringExtra(Arguments.AudioUploadMime), retries);
            } else if (Actions.SendMessage.equals(action)) {
                ThreadInfo thread;

                // The target thread comes either from a ThreadInfo extra or, for a resend, from
                // the old message's thread id. The ThreadInfo built in that second case has only
                // its id set. With neither extra the request is dropped.
                if (intent.hasExtra(Arguments.ThreadInfo)) {
                    thread = intent.getParcelableExtra(Arguments.ThreadInfo);
                } else if (intent.hasExtra(Arguments.OldMessageInfo)) {

                    MessageInfo oldMessage = intent.getParcelableExtra(Arguments.OldMessageInfo);
                    if (oldMessage == null) throw new IllegalArgumentException("Argument OldMessageInfo was null");
                    thread = new ThreadInfo();
                    thread.setId(oldMessage.getThreadId());
                } else {
                    return;
                }

                // Without a sender the request is silently ignored.
                UserInfo user = intent.getParcelableExtra(Arguments.SenderInfo);
                //TODO: Fault tolerance
                if (thread != null && user != null) {
                    // Only one kind is sent per intent, checked in this order: audio, then images,
                    // then video, then text. An intent carrying several extras sends only the
                    // first match.
                    if (intent.hasExtra(Arguments.AudioFile)) {
                        sendAudioMessage(user, thread, intent.getStringExtra(Arguments.AudioFile));
                    } else if (intent.hasExtra(Arguments.ImageFiles)) {
                        sendPictureMessage(user, thread, intent.getStringArrayListExtra(Arguments.ImageFiles));
                    } else if (intent.hasExtra(Arguments.VideoFiles)) {
                        sendVideoMessage(user, thread, intent.getStringArrayListExtra(Arguments.VideoFiles));
                    } else if (intent.hasExtra(Arguments.MessageBody)) {
                        sendMessage(user, thread, intent.getStringExtra(Arguments.MessageBody));
                    }
                }
            } else if (Actions.ReportDownsampled.equals(action)) {
                // A video attachment that has finished downsampling is passed on to the upload
                // service.
                AttachmentInfo mediaInfo = intent.getParcelableExtra(Arguments.MediaInfo);
                if (mediaInfo != null) {
                    uploadTempVideo(mediaInfo);
                }
            } else if (Actions.QueueMessage.equals(action)) {
                // The periodic poll that decides whether a media message is ready to deliver, must
                // wait, or has failed.
                MessageInfo temp = intent.getParcelableExtra(Arguments.TempMessage);

                queueMediaMessage(temp);

            } else if (Actions.Deliver.equals(action)) {

                // Posts the ready message together with the attachment list and the retry count
                // carried in the intent.
                sendMediaMessageToServer(((MessageInfo) intent.getParcelableExtra(Arguments.TempMessage)),
                        intent.<AttachmentInfo>getParcelableArrayListExtra(Arguments.MediaList),
                        intent.getIntExtra(Arguments.RetryCount, UPLOAD_RETRIES));
            } else if (Actions.Fail.equals(action)) {
                // Marks the placeholder failed and saves it. Nothing in this class schedules
                // further polls or retries for it afterwards.
                MessageInfo temp = (MessageInfo) intent.getParcelableExtra(Arguments.TempMessage);

                if (temp != null) {
                    temp.setFailed(true);

                    getSmugApplication().getDbSpool()
                            .getMessageWriter().save(temp);
                }

            }
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // A new binder is returned on every bind. It holds the service only weakly, so a client
        // keeping the binder does not keep the service instance reachable.
        return new MailboxBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * Runs the readiness check as a task queued on DbSpool. The message is failed if any
     * attachment row is flagged failed. It is delivered once no row lacks a photo_id, at least one
     * completed row exists, and every path starts with "http". In every other case it is polled
     * again in two seconds.
     */
    private void queueMediaMessage(final MessageInfo outgoing) {

        final Context app = getSmugApplication();
        getSmugApplication().getDbSpool().enqueue(new DbSpool.DbTask() {
            @Override
            public void executeDbTask(DbHelper db) {
                // Stays false on every path except an actual hand-off to Deliver, so waits, empty
                // results and SQL errors all lead to a requeue below.
                boolean sent = false;
                try {
                    //fail the message if any of its photos failed.
                    if (db.getPhotoDao().countOf(db.getPhotoDao().queryBuilder().setCountOf(true)
                            .where()
                            .eq("thread_id", outgoing.getThreadId())
                            .and()
                            .eq("message_id", outgoing.getId())
                            .and()
                            .eq("failed", true)
                            .prepare()) > 0) {

                        // The return skips the requeue, so polling ends for a failed message.
                        failMessage();
                        return;

                    } else {
                        //count unfinished photos
                        long incompletePhotos = db.getPhotoDao().countOf(db.getPhotoDao().queryBuilder()
                                .setCountOf(true)
                                .where()
                                .eq("thread_id", outgoing.getThreadId())
                                .and()
                                .eq("message_id", outgoing.getId())
                                .and()
                                .isNull("photo_id")
                                .prepare());
                        long completePhotos = db.getPhotoDao().countOf(db.getPhotoDao().queryBuilder()
                                .setCountOf(true)
                                .where()
                                .eq("thread_id", outgoing.getThreadId())
                                .and()
                                .eq("message_id", outgoing.getId())
                                .and()
                                .isNotNull("photo_id")
                                .and()
                                .eq("failed", false)
                                .prepare());
                        // For example, three attachments where two have a photo_id and one does
                        // not give incomplete 1, so the message waits. A message with no
                        // attachment rows has completePhotos 0 and is polled again.
                        if (incompletePhotos == 0 && completePhotos > 0) {

                            // Sorted by ordinal so the delivered list keeps the order in which the
                            // user picked the media.
                            List<AttachmentInfo> medias = db.getPhotoDao().query(db.getPhotoDao().queryBuilder()
                                    .orderBy("ordinal", true)
                                    .where()
                                    .eq("thread_id", outgoing.getThreadId())
                                    .and()
                                    .eq("message_id", outgoing.getId())
                                    .prepare());

                            boolean clear = true;

                            for (AttachmentInfo p : medias) {
                                // indexOf equals 0 only when the path begins with "http", which is
                                // how an uploaded or remote file is told apart from a local one.
                                // Videos are checked on their video path and photos on their photo
                                // path.
                                if (p.isVideo() && 0 != p.getVideoPath().indexOf("http")) {
                                    clear = false;
                                    break;
                                } else if (!p.isVideo() && 0 != p.getPhotoPath().indexOf("http")) {
                                    clear = false;
                                    break;
                                }
                            }
                            if (clear) {

                                Intent sendingIntent = new Intent(app, MailmanService.class);
                                sendingIntent.setAction(Actions.Deliver);
                                sendingIntent.putExtra(Arguments.TempMessage, outgoing);
                                sendingIntent.putParcelableArrayListExtra(Arguments.MediaList, new ArrayList<>(medias));
                                // Delivery attempts get their own fresh retry budget, separate
                                // from the polling.
                                sendingIntent.putExtra(Arguments.RetryCount, UPLOAD_RETRIES);

                                app.startService(sendingIntent);
                                sent = true;
                            } else {
                                //some media is not uploaded yet, check again later
                                requeueMessage();
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Also reached after the requeue in the waiting branch above. That second call
                // uses the same request code with FLAG_CANCEL_CURRENT, so it cancels the
                // PendingIntent created by the first.
                if (!sent) {
                    requeueMessage();
                }
            }

            // Failing goes through the Fail action, so the failed flag is saved inside
            // onHandleIntent and not in this DbSpool task.
            void failMessage() {
                Intent failIntent = new Intent(app, MailmanService.class);

                failIntent.setAction(Actions.Fail);
                failIntent.putExtra(Arguments.TempMessage, outgoing);

                app.startService(failIntent);
            }

            // Rebuilds the same QueueMessage intent as queueMessageSending. It looks up the
            // AlarmManager itself because this runs inside the anonymous task.
            void requeueMessage() {
                Intent queueIntent = new Intent(app, MailmanService.class);

                queueIntent.setAction(Actions.QueueMessage);
                queueIntent.putExtra(Arguments.TempMessage, outgoing);

                PendingIntent delayedIntent = PendingIntent.getService(app, outgoing.getId().hashCode(), queueIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                final AlarmManager am = (AlarmManager) getSmugApplication().getSystemService(ALARM_SERVICE);

                //check the message again in two seconds
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, delayedIntent);
            }
        });
    }


    /**
     * Hands a thumbnailed video to TranscoderService, using the action and extra key that service
     * reads.
     */
    void downSampleVideo(AttachmentInfo updated) {
        Intent transcodeIntent = new Intent(this, TranscoderService.class);

        transcodeIntent.setAction("DownSample");
        transcodeIntent.putExtra("Transcode.AttachmentInfo", updated);


        startService(transcodeIntent);
    }

    /**
     * Builds the id as thread id, keySeed, "m-", then the serial, so thread "t1" with serial 1
     * yields "t1" + keySeed + "m-1". The serial is static and grows across all messages in the
     * process. The message starts pending and not failed.
     */
    MessageInfo buildTempMessage(UserInfo sender, ThreadInfo thread, String message) {
        MessageInfo tempMessage = new MessageInfo();
        String messageId = thread.getId() + keySeed + "m-" + tempMessageSerial++;

        tempMessage.setThreadId(thread.getId());
        tempMessage.setSenderId(sender.getId());
        tempMessage.setSentTs(System.currentTimeMillis());
        tempMessage.setBody(message);
        tempMessage.setId(messageId);
        tempMessage.setPending(true);
        tempMessage.setFailed(false);

        return tempMessage;
    }

    /**
     * Each path becomes one attachment whose ordinal is its position in the collection, so three
     * paths get ordinals 0, 1 and 2. These ordinals later decide delivery order and how server
     * results are matched back.
     */
    void sendPictureMessage(UserInfo user, final ThreadInfo thread, Collection<String> filePaths) {

        final MessageInfo temp = buildTempMessage(user, thread, "");
        ArrayList<AttachmentInfo> attachmentInfos = new ArrayList<>(filePaths.size());

        for (String s : filePaths) {

            AttachmentInfo p = new AttachmentInfo();
            p.setMessageId(temp.getId());
            p.setThreadId(temp.getThreadId());
            p.setPhotoPath(s);
            p.setOrdinal(attachmentInfos.size());

            attachmentInfos.add(p);
        }

        temp.setMessageType(MessageInfo.MessageType.IMAGE);
        //save message and photo infos to db, then enqueue them for resolution if remote, or downsampling if local.
        getSmugApplication().getDbSpool().enqueue(new MediaSaveTask(getApplication(), temp, attachmentInfos) {
            @Override
            void afterSaved(final Context c, final AttachmentInfo saved) {
                // A remote URL only needs resolving, while a local file is downsampled first.
                // Either way, the QueueMessage poll waits until the path becomes an http one.
                if (saved.getPhotoPath().startsWith("http")) {
                    AttachmentResolverService.resolveAttachment(c, saved);
                } else {
                    PhotoDownsamplerService.downsamplePhotoAttachment(c, saved);
                }
            }
        });
    }


    /**
     * Same flow as sendPictureMessage, but paths are stored as video paths. Local videos go to
     * thumbnailing, and the ReportThumbnail and ReportDownsampled actions later move them to
     * transcoding and upload.
     */
    void sendVideoMessage(UserInfo user, final ThreadInfo thread, Collection<String> filePaths) {
        final MessageInfo temp = buildTempMessage(user, thread, "");

        temp.setMessageType(MessageInfo.MessageType.VIDEO);

        ArrayList<AttachmentInfo> attachmentInfos = new ArrayList<>(filePaths.size());

        for (String s : filePaths) {

            AttachmentInfo p = new AttachmentInfo();
            p.setMessageId(temp.getId());
            p.setThreadId(temp.getThreadId());
            p.setVideoPath(s);
            p.setOrdinal(attachmentInfos.size());

            attachmentInfos.add(p);
        }

        //resolve remote videos, thumbnail local ones
        getSmugApplication().getDbSpool().enqueue(new MediaSaveTask(getApplication(), temp, attachmentInfos) {
            @Override
            void afterSaved(final Context c, final AttachmentInfo saved) {
                if (saved.getVideoPath().startsWith("http")) {
                    AttachmentResolverService.resolveAttachment(c, saved);
                } else {
                    ThumbnailerService.thumbnailVideoAttachment(c, saved);
                }
            }
        });
    }


    protected void uploadTempVideo(AttachmentInfo attachmentInfo) {
        Intent uploadIntent = new Intent(this, MediaUploadService.class);

        uploadIntent.setAction("Uploader.Upload");
        uploadIntent.putExtra("Uploader.AttachmentInfo", attachmentInfo);

        startService(uploadIntent);
    }

    /**
     * File.length returns 0 both for an empty file and for a missing one, so either case throws
     * before any placeholder is built.
     */
    void sendAudioMessage(UserInfo sender, ThreadInfo thread, String path) {

        File audioFile = new File(path);

        if (audioFile.length() == 0) throw new IllegalStateException("The audio file is empty.");

        MessageInfo tempMessage = buildTempMessage(sender, thread, "");

        tempMessage.setAudioAttachmentUrl(path);

        // Defaults are kept when the metadata has no value: a duration of -1 and an audio/3gpp
        // MIME type.
        double duration = -1;
        String mime = "audio/3gpp", rawDuration;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(new FileInputStream(path).getFD());
            rawDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String type = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if (rawDuration != null) {
                // METADATA_KEY_DURATION is in milliseconds, so "2500" is stored as 2.5 seconds.
                duration = Integer.valueOf(rawDuration) / 1000d;
            }
            if (type != null) {
                mime = type;
            }
        } catch (IOException fnf) {
            fnf.printStackTrace();
            return;
        }
        tempMessage.setAudioDuration(duration);
        tempMessage.setMessageType(MessageInfo.MessageType.AUDIO);

        // Saved before uploading so the pending message is stored while the upload runs.
        getSmugApplication().getDbSpool().getMessageWriter().save(tempMessage);
        uploadAudioFile(tempMessage, mime, UPLOAD_RETRIES);

    }

    void uploadAudioFile(MessageInfo messageInfo, String mime, int retries) {
        if (messageInfo != null) {
            messageInfo.setMessageType(MessageInfo.MessageType.AUDIO);
            // Called both for the first upload and from RetryAudioMessage. A negative count marks
            // the message failed and saves it without uploading.
            if (retries<0) {
                messageInfo.setFailed(true);
                messageInfo.setMessageType(MessageInfo.MessageType.AUDIO);
                getSmugApplication().getDbSpool().getMessageWriter().save(messageInfo);
                return;
            }
            File audioFile = new File(messageInfo.getAudioAttachmentUrl());
            // The file part's name is the local file name plus the extension MimeTypeMap gives for
            // the detected MIME type.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);

            MultipartEntityBuilder meb = MultipartEntityBuilder.create()
                    .addBinaryBody("file", audioFile, ContentType.create(mime),
                            audioFile.getName() + '.' + extension)
                    .addTextBody("cid", messageInfo.getThreadId())
                    .addTextBody("session_id", getSmugApplication().getSessionToken())
                    .addTextBody("duration", String.format(Locale.US, "%.3f", (messageInfo.getAudioDuration()/1000.0)));

            final Context ctx = getApplication();
            // Computed once per attempt, so the consumer below knows how many further attempts it
            // may start.
            final int remainingRetries = retries-1;
            InfoConsumer<MessageInfo> messageProcessor = new MessageReplacementConsumer(getSmugApplication().getDbSpool(), messageInfo) {
                // Ensures a single consumer starts at most one retry even if error is called more
                // than once.
                boolean hasErrored = false;
                @Override
                public void error(final String code, final String message) {
                    // When an attempt had retries 1, remainingRetries is 0, so this error is the
                    // final one and goes to the replacement consumer's own error handling instead
                    // of a new RetryAudioMessage intent.
                    if (!hasErrored && ctx!=null && remainingRetries>0) {
                        hasErrored = true;
                        Intent retryIntent = new Intent(ctx, MailmanService.class);

                        retryIntent.setAction(Actions.RetryAudioMessage);
                        retryIntent.putExtra(Arguments.AudioUploadMime, mime);
                        retryIntent.putExtra(Arguments.TempMessage, messageInfo);
                        retryIntent.putExtra(Arguments.RetryCount, remainingRetries);

                        ctx.startService(retryIntent);
                    } else {
                        super.error(code, message);
                    }
                }
            };

            uploadAudio(meb, messageProcessor);

        }
    }

    /**
     * Runs the upload on the application's thread pool through FileUploader, adding the device
     * language as a query parameter. AudioMessageUploadHandler receives the response along with a
     * LocalBroadcastManager and the message consumer. uploadAudioFile ignores the returned Future.
     */
    protected Future<?> uploadAudio(MultipartEntityBuilder meb, InfoConsumer<MessageInfo> messageHandler)  {
        return new FileUploader().uploadOnWorker(
                getSmugApplication().getThreadPool(),
                "https://m.chatapp.example/image/audio?lan=" + Locale.getDefault().getLanguage(),
                meb,
                new AudioMessageUploadHandler(LocalBroadcastManager.getInstance(getApplication()),
                        messageHandler));
    }

    /**
     * This method posts a message to the server and, if the post is successful, broadcasts
     * an update once the new MessageInfo object arrives.
     *
     * @param sender  the UserInfo of the user who is sending the message
     * @param thread  the thread to which this message should be posted
     * @param message the message body
     */
    protected void sendMessage(UserInfo sender, ThreadInfo thread, String message) {

        // We create a temporary message that will stand in for the real one until the server
        // returns
        MessageInfo tempMessage = buildTempMessage(sender, thread, message);
        tempMessage.setMessageType(MessageInfo.MessageType.TEXT);

        // The placeholder is saved before posting so it is in the database before the server
        // replies and MessageReplacementConsumer acts on it.
        getSmugApplication().getDbSpool().getMessageWriter().save(tempMessage);

        getApi().postMessage(thread, message, getMessageUpdater(tempMessage));
    }


    @Override
    protected SmugApplication getSmugApplication() {
        // The DbSpool, thread pool, network spool and session token used throughout all come from
        // SmugApplication, so any other Application type throws at once.
        if (!(getApplication() instanceof SmugApplication))
            throw new IllegalStateException("Not in a SmugApplication - what gives?");

        return (SmugApplication) getApplication();
    }

    @Override
    protected SmugApiConnector getApi() {
        if (mApi == null) {
            mApi = new SmugApiConnector(this, getSmugApplication().getNetworkSpool());
        }

        return mApi;
    }

    /**
     * The consumer gets the DbSpool and the placeholder so it can replace that placeholder when
     * the server's message arrives.
     */
    InfoConsumer<MessageInfo> getMessageUpdater(MessageInfo tmp) {
        return new MessageReplacementConsumer(getSmugApplication().getDbSpool(), tmp);
    }


    /**
     * Synchronized on the service instance, so two Deliver calls never enter postMessage at the
     * same time.
     */
    private synchronized void sendMediaMessageToServer(final MessageInfo placeHolder, final List<AttachmentInfo> mediaInfos, final int retry) {

        final DbSpool spool = getSmugApplication().getDbSpool();
        final Context mContext = getSmugApplication();

        getApi().postMessage(placeHolder, mediaInfos, new InfoConsumer<MessageInfo>() {
            @Override
            public void consume(MessageInfo info) {
                // Orders by ordinal. Subtraction is enough here because ordinals are small
                // non-negative list positions.
                Comparator<AttachmentInfo> sorter = new Comparator<AttachmentInfo>() {
                    @Override
                    public int compare(AttachmentInfo attachmentInfo, AttachmentInfo attachmentInfo2) {
                        return attachmentInfo.getOrdinal() - attachmentInfo2.getOrdinal();
                    }
                };

                // Both lists are sorted by ordinal and then paired by position, so the k-th
                // returned attachment lines up with the k-th local one. The loop runs over the
                // server's list size.
                ArrayList<AttachmentInfo> returnedMedia = new ArrayList<>(info.getPhotoCollection());
                Collections.sort(returnedMedia, sorter);
                Collections.sort(mediaInfos, sorter);

                for (int k = 0; k < returnedMedia.size(); k++) {

                    AttachmentInfo returned = returnedMedia.get(k);
                    AttachmentInfo media = mediaInfos.get(k);

                    // The path and duration setters write back each attachment's own values. The
                    // fields that change are failed, thread id, message id (now the server's id)
                    // and resampling.
                    media.setFailed(false);
                    media.setThreadId(placeHolder.getThreadId());
                    media.setMessageId(info.getId());
                    media.setVideoDuration(media.getVideoDuration());
                    media.setVideoPath(media.getVideoPath());
                    media.setPhotoPath(media.getPhotoPath());
                    media.setResampling(false);
                    mediaInfos.set(k, media);
                }
                //ensure media is saved before we delete this in-transit message

                spool.enqueue(new SentMessageWriteTask(LocalBroadcastManager.getInstance(mContext), placeHolder, info, mediaInfos));
            }

            @Override
            public void error(final String code, final String message) {
                // InfoConsumer's default error handling runs first, then the retry count decides.
                // With retry 0 the placeholder is saved as failed, and otherwise Deliver is
                // started again with one fewer retry.
                super.error(code, message);
                if (retry <= 0) {

                    placeHolder.setFailed(true);

                    spool.getMessageWriter().save(placeHolder);
                } else {
                    Intent retryIntent = new Intent(mContext, MailmanService.class).setAction(Actions.Deliver);
                    retryIntent.putExtra(Arguments.TempMessage, placeHolder);
                    // A fresh copy of the attachment list goes into the retry intent, so the next
                    // attempt posts the same attachments.
                    retryIntent.putParcelableArrayListExtra(Arguments.MediaList, new ArrayList<>(mediaInfos));
                    retryIntent.putExtra(Arguments.RetryCount, retry - 1);
                    mContext.startService(retryIntent);
                }
            }
        });
    }

    static class MailboxBinder extends Binder {
        final WeakReference<MailmanService> mServiceReference;

        public MailboxBinder(MailmanService service) {
            mServiceReference = new WeakReference<>(service);
        }
    }

    /**
     * Writes a delivered message in a set order: attachments first, then the server's message,
     * then the placeholder is deleted, and only then are updates broadcast. This way listeners
     * never see a message that has lost both its placeholder and its media.
     */
    static class SentMessageWriteTask implements DbSpool.DbTask {
        final LocalBroadcastManager lbm;
        final MessageInfo placeholderMessage;
        final MessageInfo realMessage;
        final List<AttachmentInfo> sentMedia;

        public SentMessageWriteTask(LocalBroadcastManager bcaster, MessageInfo placeholder, MessageInfo sent, List<AttachmentInfo> media) {
            lbm = bcaster;
            placeholderMessage = placeholder;
            realMessage = sent;
            sentMedia = media;
        }

        @Override
        public void executeDbTask(DbHelper db) {

            try {
                for (AttachmentInfo a : sentMedia) {
                    db.getPhotoDao().createOrUpdate(a);
                }
                db.getMessageDao().createOrUpdate(realMessage);
                db.getMessageDao().delete(placeholderMessage);
                lbm.sendBroadcast(BroadcastHub.broadcastUpdate(AttachmentInfo.class, sentMedia));
                // The update is built from the deleted placeholder so listeners can drop the
                // pending entry.
                lbm.sendBroadcast(BroadcastHub.broadcastUpdate(MessageInfo.class, placeholderMessage));
            } catch (SQLException e) {
                // A SQL error skips both broadcasts, and any writes already made stay in place.
                e.printStackTrace();
            }

        }
    }

    /**
     * Saves a new media message in order: each attachment row is created and passed to afterSaved
     * at once, then the attachment list is broadcast, then the placeholder is created and
     * broadcast. Finally the first readiness poll is scheduled.
     */
    abstract static class MediaSaveTask implements DbSpool.DbTask {
        final AlarmManager am;
        final Context ctx;
        final MessageInfo temp;
        final Collection<AttachmentInfo> attachmentInfos;

        public MediaSaveTask(Context ctx, MessageInfo tempMessage, Collection<AttachmentInfo> attachmentInfoCollection) {
            this.ctx = ctx;
            temp = tempMessage;
            attachmentInfos = attachmentInfoCollection;
            // The AlarmManager is fetched at construction so executeDbTask can schedule the poll.
            am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        }

        @Override
        public void executeDbTask(DbHelper db) {
            try {

                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
                for (AttachmentInfo a : attachmentInfos) {
                    db.getPhotoDao().create(a);
                    afterSaved(ctx, a);
                }
                lbm.sendBroadcast(BroadcastHub.broadcastUpdate(AttachmentInfo.class, attachmentInfos));
                db.getMessageDao().create(temp);
                lbm.sendBroadcast(BroadcastHub.broadcastUpdate(MessageInfo.class, temp));

                // Reached only when every insert succeeded. After a SQL error no poll is
                // scheduled, so the message is never delivered.
                queueMessageSending(ctx, am, temp);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Called per attachment on the DbSpool task, right after its row is created. Subclasses
         * use it to route the attachment to resolving, downsampling or thumbnailing.
         */
        abstract void afterSaved(final Context ctx, final AttachmentInfo saved);

    }
}
