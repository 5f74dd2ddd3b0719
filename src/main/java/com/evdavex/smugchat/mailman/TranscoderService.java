/*
 * Shrinks video attachments before upload, using ffprobe and ffmpeg binaries unpacked from raw
 * resources into the cache directory. A DownSample intent marks the attachment as resampling and
 * probes it on the thread pool. The probe result comes back as one of three intents: Completed
 * with the original path when the video is already small enough, ExecuteTranscode with the first
 * video stream's metadata, or Failed. ExecuteTranscode builds an ffmpeg job and runs it on the
 * thread pool, and its exit code becomes Completed with the output path or Failed. Every worker
 * reports through an intent to this service, so database saves and the final handoff to
 * MailmanService happen in onHandleIntent.
 */
package com.evdavex.smugchat.mailman;

import android.content.Intent;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.info.obj.MediaStreamInfo;
import com.evdavex.smugchat.util.FfProbeWrapper;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import za.obrolio.androidffmpegcmdline.ffmpeg.FfmpegJob;
import za.obrolio.androidffmpegcmdline.ffmpeg.ProcessRunnable;
import za.obrolio.androidffmpegcmdline.ffmpeg.Utils;

public class TranscoderService extends SmugIntentService {

    public TranscoderService() {
        super("TranscoderService");
    }
    public static final class Arguments {
        public static final String MediaInfo = "Transcode.AttachmentInfo";
        public static final String FilePath = "Transcode.FileString";


        /**
         * Not public, like the non-public actions below, since only this service builds the
         * intents that carry stream metadata.
         */
        protected static final String VideoStreamInfo = "Transcode.MediaStreamInfo";
    }
    public static final class Actions {
        protected static final String Completed = "Completed";
        protected static final String Failed = "Failed";
        public static final String DownSample = "DownSample";
        protected static final String ExecuteTranscode = "TranscodeWithMeta";
    }
    static final class Codec {
        static final class Video {
            static final String H264 = "libx264";
        }
        static final class Audio {
            static final String AAC = "aac";
        }

    }
    /**
     * transcode to make the video less than a certain resolution
     */
    private static final int TARGET_RESOLUTION = 73500;

    /**
     * The landscape box is 350x210, whose area of 73500 pixels equals TARGET_RESOLUTION; portrait
     * videos use the same box turned on its side.
     */
    protected static final int LANDSCAPE_TARGET_WIDTH = 350;
    protected static final int LANDSCAPE_TARGET_HEIGHT = 210;
    /**
     * Both fields are filled lazily on first use and kept for the life of this service instance.
     */
    private String mFFmpegBinaryPath;
    private FfProbeWrapper mFFProbeWrapper;

    /**
     * Extracts the ffmpeg binary only on the first call for this instance; later calls return the
     * cached path.
     */
    String getFfmpegPath() {
        if (mFFmpegBinaryPath == null) {
            mFFmpegBinaryPath = installBinaryExecutable("ffmpeg", R.raw.ffmpeg);
        }
        return mFFmpegBinaryPath;
    }
    /**
     * ffprobe is wrapped with the cache directory and its installed path, and the wrapper is then
     * reused for each probe.
     */
    FfProbeWrapper getFfProbe() {
        if(mFFProbeWrapper == null) {
            String ffprobeBinaryPath = installBinaryExecutable("ffprobe", R.raw.ffprobe);
            mFFProbeWrapper = new FfProbeWrapper(this.getCacheDir(),ffprobeBinaryPath);
        }
        return mFFProbeWrapper;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without the attachment extra are ignored entirely, whatever their action.
        if (intent != null && intent.hasExtra(Arguments.MediaInfo)) {
            AttachmentInfo media = intent
                    .getParcelableExtra(Arguments.MediaInfo);
            String action = intent.getAction();
            if (Actions.DownSample.equals(action)) {
                fetchMediaMetadata(media);
            } else if (Actions.Completed.equals(action)) {
                String fileString = intent.getStringExtra(Arguments.FilePath);
                saveMediaInfo(media, fileString);
            } else if (Actions.Failed.equals(action)) {
                reportFailed(media);
            } else if (Actions.ExecuteTranscode.equals(action)) {
                // The stream metadata comes from the probe worker; without it, or without an
                // attachment, the attachment is marked failed instead of transcoded.
                if(intent.hasExtra(Arguments.VideoStreamInfo) && media != null) {
                    MediaStreamInfo streamInfo = intent.getParcelableExtra(Arguments.VideoStreamInfo);
                    if(streamInfo != null) {
                        // Duration is stored on the attachment as text before transcoding starts.
                        media.setVideoDuration(String.valueOf(streamInfo.duration));
                        downsampleVideoFile(media, streamInfo);
                    }
                } else {
                    reportFailed(media);
                }
            }
        }
    }

    /**
     * Saves the resampling flag before the slow probe, so the stored attachment shows work in
     * progress. The probe process is started on this thread after the worker is submitted, and is
     * handed to the worker through the one-element list running.
     */
    void fetchMediaMetadata(final AttachmentInfo media) {
        media.setResampling(true);
        getSmugApplication().getDbSpool().getPhotoWriter().save(new AttachmentInfo[]{media});
        getFfProbe().setTarget(media.getVideoPath());
        try {
            final ProcessBuilder proc = getFfProbe().getExecutionProcess();
            final List<Process> running = new ArrayList<Process>(1);
            getSmugApplication().getThreadPool().submit(new Runnable() {
                final SmugApplication app = getSmugApplication();

                @Override
                public void run() {
                    logOnWorker("Waiting for the proc to execute");
                    int naps = 0;
                    // The worker may start before proc.start() below returns, so it sleeps about
                    // two-thirds of a second at a time until the process has been added.
                    while (running.isEmpty()) {
                        try {
                            Thread.sleep(666, 666);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        logOnWorker("Yaaaaaawn.");
                        naps++;
                    }
                    logOnWorker("Took %d naps",naps);
                    Process runThis = running.remove(0);
                    InputStream response = new BufferedInputStream(runThis.getInputStream());
                    logOnWorker("Got InputStream");
                    try {
                        // Output is parsed only after the process has exited.
                        runThis.waitFor();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    logOnWorker("Done waiting on the execution");
                    List<MediaStreamInfo> streams = MediaStreamInfo.parseStreams(response);
                    try {
                        response.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    logOnWorker("Received %d streams from the probe", streams.size());
                    MediaStreamInfo videoStream = null;
                    // Only the first stream whose codec type is video is used; audio and other
                    // streams are skipped.
                    for (MediaStreamInfo s : streams) {
                        logOnWorker("Got a stream of type %s", s.codecType);
                        if ("video".equals(s.codecType)) {
                            videoStream = s;
                            break;
                        }
                    }
                    File videoFile = new File(media.getVideoPath());
                    if(videoStream != null) {
                        // Both limits must hold to skip transcoding: at most 73500 pixels and at
                        // most 5242880 bytes (5 MiB). For example, 320x240 is 76800 pixels, so it
                        // is transcoded even if the file is small, while 350x210 under 5 MiB is
                        // kept as is.
                        if(videoStream.width * videoStream.height <= TARGET_RESOLUTION && videoFile.length() <= 5242880) {
                            //file is already small enough
                            noTranscodeFile(media);
                        }
                        else {
                            transcodeFile(media, videoStream);
                        }
                    } else {
                        failFile(media);
                    }

                }
                // Reports completion with the original path, so saveMediaInfo keeps the same video
                // file.
                void noTranscodeFile(AttachmentInfo media) {
                    logOnWorker("Don't transcode, already small enough");
                    Intent i = new Intent(app, TranscoderService.class);
                    i.setAction(Actions.Completed);
                    i.putExtra(Arguments.MediaInfo, media);
                    i.putExtra(Arguments.FilePath, media.getVideoPath());
                    app.startService(i);
                }
                // Hands off to onHandleIntent with the stream metadata rather than transcoding on
                // this worker thread.
                void transcodeFile(AttachmentInfo media, MediaStreamInfo meta) {
                    Intent i = new Intent(app, TranscoderService.class);
                    i.setAction(Actions.ExecuteTranscode);
                    i.putExtra(Arguments.MediaInfo, media);
                    i.putExtra(Arguments.VideoStreamInfo, meta);
                    app.startService(i);
                }
                // The failed flag is set here and again by reportFailed, which also saves it.
                void failFile(AttachmentInfo media) {
                    media.setFailed(true);
                    Intent i = new Intent(app, TranscoderService.class);
                    i.setAction(Actions.Failed);
                    i.putExtra(Arguments.MediaInfo, media);
                    app.startService(i);
                }
            });
            // Starts ffprobe only after the worker is queued; the worker picks the process up from
            // this list.
            running.add(proc.start());

        } catch (IOException e) {
            // If the probe cannot start, a Failed intent is sent, so the failure is saved through
            // onHandleIntent like any other result.
            e.printStackTrace();
            // report the failure
            media.setFailed(true);
            Intent i = new Intent(this, TranscoderService.class);
            i.setAction(Actions.Failed);
            i.putExtra(Arguments.MediaInfo, media);
            startService(i);
        }
    }

    /**
     * Runs on the service thread only to build the job; the ffmpeg process runs on the thread
     * pool, and its result comes back through onExit as an intent.
     */
    void downsampleVideoFile(final AttachmentInfo mediaInfo, MediaStreamInfo streamInfo) {
        final SmugApplication app = getSmugApplication();

        final FfmpegJob job = new FfmpegJob(getFfmpegPath());
        job.inputPath = mediaInfo.getVideoPath();
        try {
            // Output goes to a fresh temp file in the cache directory; on success this file
            // becomes the attachment's video path.
            job.outputPath = File.createTempFile("encoder_video", ".mp4", this.getCacheDir()).getCanonicalPath();

            job.audioCodec = Codec.Audio.AAC;
            job.videoCodec = Codec.Video.H264;
            job.videoFramerate = 18;
            job.audioBitrate = 22;
            job.audioChannels = 1;
            job.videoConstantRateFactor = 29;
            job.maxBitRate = 20;
            job.preset = "ultrafast";
            job.pixelFormat = "yuv420p";
            // The -strict -2 pair lets ffmpeg use encoders it marks as experimental, as its
            // built-in aac encoder may be.
            job.extraArgs.add("-strict");
            job.extraArgs.add("-2");

            int targetWidth;
            int targetHeight;
            // A width greater than the height picks the 350x210 box, while square and portrait
            // videos get 210x350. For example, a portrait 720x1280 gives widthRatio 0.292 and
            // heightRatio 0.273, so the output is 210x372.
            if (streamInfo.width > streamInfo.height) {
                targetWidth = LANDSCAPE_TARGET_WIDTH;
                targetHeight = LANDSCAPE_TARGET_HEIGHT;
            } else {
                targetWidth = LANDSCAPE_TARGET_HEIGHT;
                targetHeight = LANDSCAPE_TARGET_WIDTH;
            }
            double heightRatio;
            double widthRatio = targetWidth / (double) streamInfo.width;
            heightRatio = targetHeight / (double) streamInfo.height;
            // Scales by the larger ratio, so the output covers the target box and one side may
            // exceed it, rounded down to even sizes as x264's yuv420p needs. For example, 1280x720
            // gives widthRatio 0.273 and heightRatio 0.292, so the output is 372x210.
            if (widthRatio > heightRatio) {
                job.videoHeight = (int) (streamInfo.height * widthRatio) & ~1;
                job.videoWidth = targetWidth;
            } else {
                job.videoWidth = (int) (streamInfo.width * heightRatio) & ~1;
                job.videoHeight = targetHeight;
            }
            // Asks for a start at zero and a 30-second duration, so at most the first 30 seconds
            // of the video are kept.
            job.extraArgs.add("-ss");
            job.extraArgs.add("00:00:00");
            job.extraArgs.add("-t");
            job.extraArgs.add("00:00:30");
            final ProcessRunnable task = job.create();
            task.setProcessListener(new ProcessRunnable.ProcessListener() {

                // Reads ffmpeg's whole standard output into one string and closes the stream, even
                // when reading fails.
                @Override
                public void stdOut(InputStream stream) {
                    try {
                        logOnWorker(CharStreams.toString(new InputStreamReader(
                                stream)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Standard error is handled the same way: read to its end, then closed.
                @Override
                public void stdErr(InputStream stream) {
                    try {
                        logOnWorker("Error found: %s", CharStreams.toString(new InputStreamReader(
                                stream)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Exit code 0 sends Completed with the temp output path, and any other code sends
                // Failed, so the result is saved on the service thread.
                @Override
                public void onExit(int exitValue) {
                    logOnWorker("Finished with a ", exitValue);
                    Intent returnIntent = new Intent(app,
                            TranscoderService.class);
                    returnIntent.putExtra(Arguments.MediaInfo, mediaInfo);
                    switch(exitValue) {
                        case 0:
                            returnIntent.setAction(Actions.Completed);
                            returnIntent
                                    .putExtra(Arguments.FilePath, job.outputPath);
                            break;
                        default:
                            // fail.
                            returnIntent.setAction(Actions.Failed);
                    }
                    app.startService(returnIntent);
                }

            });
            getSmugApplication().getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    logOnWorker("Start running the ffmpeg task");
                    try {
                        // Runs the job on a pool thread; the result intent is sent from onExit.
                        task.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    logOnWorker("Done running the ffmpeg task");
                }
            });
        } catch (IOException e) {
            // A failure to create the output file or set up the job marks the attachment failed
            // directly, without a round trip through an intent.
            e.printStackTrace();
            reportFailed(mediaInfo);
        } catch (Exception e) {
            e.printStackTrace();
            reportFailed(mediaInfo);
        }

    }

    /**
     * A null or empty path, or a null attachment, leaves everything unchanged and sends nothing.
     */
    void saveMediaInfo(AttachmentInfo media, String fileString) {
        if (fileString != null && media != null && fileString.length() > 0) {
            File f = new File(fileString);
            // Makes the file readable and writable by all users, not just the owner, since
            // ownerOnly is false.
            f.setWritable(true, false);
            f.setReadable(true, false);
            media.setVideoPath(fileString);
            // Clears the flag set in fetchMediaMetadata before saving, then hands the attachment
            // to MailmanService to continue the upload.
            media.setResampling(false);

            getSmugApplication().getDbSpool().getPhotoWriter().save(new AttachmentInfo[]{media});

            Intent continueUpload = new Intent(this, MailmanService.class);
            continueUpload.setAction("Downsampling.Success");
            continueUpload.putExtra("AttachmentInfo.arg",
                    media);
            startService(continueUpload);
        }
    }

    /**
     * Ignores a null attachment; saves the failed flag but does not notify MailmanService.
     */
    void reportFailed(AttachmentInfo media) {
        if (media != null) {
            media.setFailed(true);
            getSmugApplication().getDbSpool().getPhotoWriter().save(new AttachmentInfo[]{media});
        }
    }

    private static final String WORKER_TAG = "TranscoderService.Worker";

    private static void logOnWorker(String format, Object... args) {
    }

    /**
     * Copies a raw resource into the cache directory under baseName only when no file by that name
     * exists yet, so an existing file is reused as is. The path is returned whether or not the
     * copy succeeded.
     */
    private String installBinaryExecutable(String baseName, int sourceId) {
        File outputFile = new File(this.getCacheDir(), baseName);
        String ffmpegPath = outputFile.toString();
        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
            }
            Utils.installBinaryFromRaw(this, sourceId,
                    outputFile);
        }
        // Runs on every call, so the executable bit is set again even for a file extracted
        // earlier.
        outputFile.setExecutable(true);
        return ffmpegPath;
    }

}
