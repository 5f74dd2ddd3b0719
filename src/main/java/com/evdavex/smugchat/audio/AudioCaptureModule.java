/*
 * Records microphone audio to an AAC file with Android's MediaRecorder and remembers the last
 * finished file. A caller checks isAvailable, then calls beginCapture and later endCapture. The
 * recorder field is the shared state: it is non-null from a started capture until its stop, and
 * isCapturing reports exactly that. The path in progress is copied to lastFileRecorded only when
 * stopping succeeds. Short vibrations, run on the application's thread pool, mark start and stop.
 */
package com.evdavex.smugchat.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Vibrator;
import android.util.Log;

import com.evdavex.smugchat.SmugApplication;

import java.io.File;
import java.io.IOException;

public class AudioCaptureModule {
    /**
     * Evaluated once when the class loads, so the application instance must already exist; the
     * default path becomes the cache directory plus "/AudioFile.aac".
     */
    public static final String DEFAULT_DIRECTORY = SmugApplication.getInstance().getCacheDir().toString();
    public static final String DEFAULT_FILENAME = "AudioFile";
    public static final String DEFAULT_FILE_EXT = ".aac";

    private MediaRecorder mediaRecorder;
    private String currentlyRecording;
    private String lastFileRecorded;

    final Vibrator vibrator = (Vibrator) SmugApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

    public boolean isAvailable() {
        Context context = SmugApplication.getInstance().getApplicationContext();
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
            }
        }

        return false;
    }

    public void beginCapture() {
        beginCapture(DEFAULT_DIRECTORY + "/" + DEFAULT_FILENAME + DEFAULT_FILE_EXT);
    }

    public void beginCapture(String filename) {
        // A new recorder is made on each call, and the setters follow MediaRecorder's required
        // order of source, format, encoder and output, all before prepare.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The value is in bits per second, so the encoder aims at 44100 bps.
        mediaRecorder.setAudioEncodingBitRate(44100);
        mediaRecorder.setOutputFile(filename);

        try {
            mediaRecorder.prepare();
            // The path is stored only once prepare has succeeded; an IOException skips this
            // assignment, start and the vibration.
            currentlyRecording = filename;
            mediaRecorder.start();
            SmugApplication.getInstance().getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    vibrator.vibrate(100);
                }
            });
            Log.d("AudioCaptureModule.beginCapture()", "Began capturing to file: " + currentlyRecording);
        } catch (IOException e) {
            Log.d("AudioCaptureModule.beginCapture()", "Exception during audio capture: " + e.getMessage());
        }
    }

    public void endCapture() {
        try {
            // Without an earlier beginCapture the recorder is null, so this throws; the catch
            // below logs it and finds nothing to release.
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            // This is updated only after stop succeeds. If stop throws, the previous path stays
            // and the recorder is released without a new file being recorded.
            lastFileRecorded = currentlyRecording;
            SmugApplication.getInstance().getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    vibrator.vibrate(50);
                }
            });
            Log.d("AudioCaptureModule.endCapture()", "Finished capturing to file: " + lastFileRecorded);
        } catch (Exception e) {
            Log.d("AudioCaptureModule.endCapture()", "Error during capture stop: " + e.getMessage());
            if (mediaRecorder != null) {
                // Releases the native recorder after a failed stop, so isCapturing turns false.
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    public boolean isCapturing() {
        return (mediaRecorder != null);
    }

    public File getLastFileRecorded() {
        File lastFile = null;

        try {
            // Before any successful capture the path is null, so the File constructor throws and
            // the method returns null after logging.
            lastFile = new File(lastFileRecorded);
        } catch (Exception e) {
            Log.d("AudioCaptureModule.getLastFileRecorded()", "Exception during file grab: " + e.getMessage());
        }

        return lastFile;
    }
}
