/*
 * Renders one chat audio message as a play/pause control, a seek bar and a countdown label, and
 * streams the message's URL through one MediaPlayer shared by every instance. Static fields hold
 * that player, the URL that owns it, a map of resume positions per URL, and lists of started
 * players and timers so that clearPlaying and interruptPlaying can stop playback from outside. A
 * click prepares the player asynchronously, and the prepared callback calls playAudioFile. That
 * method starts a 500 ms Timer that posts timerRunnable to the view's Handler to refresh the bar
 * and the label. Pausing or completing releases the player, so the next click prepares a new one
 * and resumes from the stored position.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdavex.smugchat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clicks land on the inner click spot rather than on this frame. The host Activity is told when
 * playback starts or stops if it implements OnAudioPlayListener.
 */
public class MessageAudio extends FrameLayout implements View.OnClickListener {

    public interface OnAudioPlayListener {
        void OnAudioPlaying(boolean playing);
    }

    private static final int POSTDELAY = 500;

    /**
     * The static runnable is replaced each time a player is created, so every scheduled tick
     * refreshes the view that started the current player.
     */
    private static Runnable timerRunnable;

    private static String currentlyPlayingURL;
    private static MediaPlayer audioMessagePlayer;
    private static ArrayList<MediaPlayer> playing = new ArrayList<MediaPlayer>();
    private static ArrayList<Timer> timers = new ArrayList<Timer>();

    /**
     * Keyed by audio URL, holding the millisecond position to resume from. completePlaying stores
     * 0 here so a finished message restarts from the beginning.
     */
    private static HashMap<String, Integer> audioPlayBackMap = new HashMap<String, Integer>();

    private String audioURL;
    private final SeekBar timeline;

    private OnAudioPlayListener playListener;

    /**
     * Length in milliseconds, taken from the player once it is prepared, and 0 until then. It is
     * the basis for every percentage and every remaining-time value.
     */
    private int duration = 0;
    private Timer mediaTimer;
    private final TextView timer;
    private final View playbackButton;
    private ProgressBar streamingSpinner;
    private TextView dateTime;
    private TextView sender;

    public MessageAudio(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.elem_message_audio, this, true);

        timeline = (SeekBar) findViewById(R.id.audio_playback_bar);
        timer = (TextView) findViewById(R.id.audio_playback_time);
        playbackButton = findViewById(R.id.audio_playback_button);
        streamingSpinner = (ProgressBar) findViewById(R.id.streaming_progress);
        dateTime = (TextView) findViewById(R.id.audio_date_label);
        sender = (TextView) findViewById(R.id.audio_sender);

        View touchArea = findViewById(R.id.audio_playback_click_spot);
        touchArea.setOnClickListener(this);

        // The Handler binds to the looper of the thread that builds the view, so Timer ticks
        // posted through it update the widgets on that thread.
        timerHandler = new android.os.Handler();

        // The cast succeeds only when the hosting Context implements the listener. Otherwise
        // playListener stays null and every callback is skipped.
        try {
            playListener = (OnAudioPlayListener) context;
        } catch (ClassCastException cce) {
            // not a problem
        }
    }

    /**
     * Only the label uses the given duration. The duration field is filled from the player after
     * preparation.
     */
    public void setAudioURL(String url, int duration) {
        audioURL = url;
        timer.setText(getTimeString(duration));
    }

    /**
     * True for a null or zero-length URL.
     */
    public boolean isEmpty() {
        return (audioURL == null || audioURL.length() <= 0);
    }

    public void setSelf() {
        // The parent must supply FrameLayout params, or this cast throws. Own messages are pinned
        // right with the green bubble, and the sender label is hidden.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        if(lp != null)
        {
            lp.gravity = Gravity.RIGHT;
            setLayoutParams(lp);
        }

        Resources r = getResources();
        View controls = findViewById(R.id.controls);
        controls.setBackgroundResource(R.drawable.green_bubble_right);

        if(r != null)
        {
            timer.setTextColor(getResources().getColor(R.color.light_background));
        }
        sender.setVisibility(View.GONE);
    }

    public void setOther() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        if(lp != null)
        {
            lp.gravity = Gravity.LEFT;
            setLayoutParams(lp);
        }

        Resources r = getResources();
        View controls = findViewById(R.id.controls);
        controls.setBackgroundResource(R.drawable.grey_bubble_left);

        if(r != null)
        {
            timer.setTextColor(getResources().getColor(R.color.black));
        }
        sender.setVisibility(View.VISIBLE);
    }

    public void setOtherPopUp() {
        // Same as setOther, but for use inside a LinearLayout parent whose params carry the
        // gravity.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();
        if(lp != null)
        {
            lp.gravity = Gravity.LEFT;
            setLayoutParams(lp);
        }

        Resources r = getResources();
        View controls = findViewById(R.id.controls);
        controls.setBackgroundResource(R.drawable.grey_bubble_left);

        if(r != null)
        {
            timer.setTextColor(getResources().getColor(R.color.black));
        }
        sender.setVisibility(View.VISIBLE);
    }

    public void setLabels(String dt, String s)
    {
        // The date string is parsed as HTML, so markup in it is rendered. The sender is set as
        // plain text.
        dateTime.setText(Html.fromHtml(dt));
        sender.setText(s);
    }

    private android.os.Handler timerHandler;

    @Override
    public void onClick(View v) {
        try {
            // With no shared player, this click builds one, shows the spinner and calls
            // prepareAsync. Playback starts only in onPrepared.
            if (audioMessagePlayer == null) {
                timerRunnable = new Runnable() {
                    public void run() {

                        // Ticks can still arrive after the shared player is released. This null
                        // check turns them into no-ops.
                        if (audioMessagePlayer != null) {
                            if (audioMessagePlayer.isPlaying()) {
                                // Playback position as a percentage of duration, for example 30000
                                // of 60000 ms gives 50.
                                float currentProgress = ((float)audioMessagePlayer.getCurrentPosition() / (float)duration) * 100.0f;
                                if (playListener != null) {
                                    playListener.OnAudioPlaying(true);
                                }
                                timeline.setProgress(Math.round(currentProgress));
                                if (duration != 0) {
                                    timer.setText(getTimeString(duration - audioMessagePlayer.getCurrentPosition()));
                                } else {
                                    timer.setText("00:00");
                                }
                            }
                        }
                    }
                };
                audioMessagePlayer = new MediaPlayer();
                currentlyPlayingURL = audioURL;

                audioMessagePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        duration = audioMessagePlayer.getDuration();
                        playAudioFile();
                    }
                });

                audioMessagePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        completePlaying();
                    }
                });

                audioMessagePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks the error as handled. releaseFailedPlayer resets
                        // the shared state, so a later click can try again.
                        releaseFailedPlayer();
                        timer.setText("00:00");
                        return true;
                    }
                });

                timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (audioMessagePlayer != null)
                        {
                            // Maps the bar's 0–100 progress to milliseconds. For example, 40 with
                            // a 50000 ms duration seeks to 20000.
                            float seekPosition = duration * ((float)seekBar.getProgress() / 100f);
                            audioMessagePlayer.seekTo((int) seekPosition);
                            timer.setText(getTimeString(duration - audioMessagePlayer.getCurrentPosition()));
                        }
                    }
                });

                playbackButton.setVisibility(GONE);
                streamingSpinner.setVisibility(VISIBLE);

                // reset puts the fresh player into the idle state that setDataSource requires.
                audioMessagePlayer.reset();
                if(Build.VERSION.SDK_INT < 11)
                {
                    // older platforms get the plain http form of the url
                    String audioURL_GB = "http"+audioURL.substring(5);
                    audioMessagePlayer.setDataSource(audioURL_GB);
                }
                else
                {
                    audioMessagePlayer.setDataSource(audioURL);
                }
                audioMessagePlayer.prepareAsync();
            } else {
                // A click on any other message while a player exists does nothing. A click while
                // the spinner shows, before preparation finishes, also does nothing.
                if (currentlyPlayingURL.equals(audioURL) && streamingSpinner.getVisibility() != VISIBLE) {
                    if (audioMessagePlayer.isPlaying()) {
                        pausePlaying();
                    } else {
                        if (playListener != null) playListener.OnAudioPlaying(true);
                        duration = audioMessagePlayer.getDuration();
                        playAudioFile();
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure during setup or toggling resets the player and restores the play button.
            Log.d("MessageAudio.onClick() Exception!", "" + exception.getMessage());
            releaseFailedPlayer();
        }
    }

    /**
     * Tears down whatever the failed attempt created and clears the shared URL, so the next click
     * starts from scratch.
     */
    private void releaseFailedPlayer() {
        if (mediaTimer != null) {
            mediaTimer.cancel();
            mediaTimer = null;
        }
        if (audioMessagePlayer != null) {
            playing.remove(audioMessagePlayer);
            audioMessagePlayer.release();
        }
        audioMessagePlayer = null;
        currentlyPlayingURL = null;
        if (playListener != null) playListener.OnAudioPlaying(false);
        streamingSpinner.setVisibility(GONE);
        playbackButton.setVisibility(VISIBLE);
        playbackButton.setBackgroundResource(android.R.drawable.ic_media_play);
    }

    private void playAudioFile() {
        SeekBar timeline = (SeekBar) findViewById(R.id.audio_playback_bar);
        float seekPosition;
        // Uses the stored resume position if this URL has one. Otherwise it uses the bar's
        // percentage of duration, for example 25 of 60000 ms gives 15000.
        if (audioPlayBackMap.get(currentlyPlayingURL) == null) seekPosition = (duration * ((float)timeline.getProgress() / 100f));
        else seekPosition = audioPlayBackMap.get(currentlyPlayingURL);

        // Prepared callbacks can arrive after the shared player has been claimed for another URL.
        // Playback starts only if this view still owns it.
        if (currentlyPlayingURL.equals(audioURL)) {

            Log.d("MessageAudio.playAudioFile()", "playing " + audioURL + " duration: " + duration);

            streamingSpinner.setVisibility(GONE);
            playbackButton.setVisibility(VISIBLE);

            mediaTimer = new Timer();
            // Registered so that clearPlaying can cancel it even after this view is gone.
            timers.add(mediaTimer);

            mediaTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.post(timerRunnable);
                }
            }, POSTDELAY, POSTDELAY);

            playbackButton.setBackgroundResource(android.R.drawable.ic_media_pause);

            if (playListener != null) playListener.OnAudioPlaying(true);

            audioMessagePlayer.start();
            // The seek happens after start, so playback resumes at the stored or chosen position.
            audioMessagePlayer.seekTo((int) seekPosition);

            if (!playing.contains(audioMessagePlayer)) playing.add(audioMessagePlayer);
        }
    }

    private void completePlaying() {
        // Resets the bar and label to the full length and drops the shared player, so the next
        // click prepares it again from position 0.
        if (playListener != null) playListener.OnAudioPlaying(false);
        timeline.setProgress(0);
        timer.setText(getTimeString(duration));
        playbackButton.setBackgroundResource(android.R.drawable.ic_media_play);
        audioPlayBackMap.put(currentlyPlayingURL, 0);
        audioMessagePlayer.release();
        audioMessagePlayer = null;
        currentlyPlayingURL = null;
    }

    /**
     * Saves the current position into audioPlayBackMap, then releases the player instead of
     * pausing it. The resume click therefore re-prepares the stream and seeks back to that
     * position.
     */
    private void pausePlaying() {
        playbackButton.setBackgroundResource(android.R.drawable.ic_media_play);
        timer.setText(getTimeString(duration - audioMessagePlayer.getCurrentPosition()));
        mediaTimer.cancel();
        mediaTimer = null;
        if (playListener != null) playListener.OnAudioPlaying(false);
        // The bar is set before release, while getCurrentPosition is still valid on the player.
        float currentProgress = ((float)audioMessagePlayer.getCurrentPosition() / (float)duration) * 100.0f;
        timeline.setProgress(Math.round(currentProgress));
        audioPlayBackMap.put(currentlyPlayingURL, audioMessagePlayer.getCurrentPosition());
        audioMessagePlayer.release();
        if (playing.contains(audioMessagePlayer)) playing.remove(audioMessagePlayer);
        currentlyPlayingURL = null;
        audioMessagePlayer = null;
    }

    /**
     * Formats milliseconds as zero-padded mm:ss, truncating partial seconds. For example, 125000
     * gives 125 s, which shows as 02:05. Minutes are not capped, so 6000000 gives 100:00.
     */
    private String getTimeString(int timeInMilliseconds) {
        int time = timeInMilliseconds / 1000;
        int seconds = time % 60;
        int minutes = time / 60;
        return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /**
     * Cancels every timer that was registered and releases every player in the started list, then
     * empties both lists.
     */
    public static void clearPlaying() {
        Iterator<Timer> timerIterator = timers.iterator();
        while (timerIterator.hasNext()) timerIterator.next().cancel();
        Iterator<MediaPlayer> playerIterator = playing.iterator();
        while (playerIterator.hasNext()) playerIterator.next().release();
        playing.clear();
        timers.clear();
    }

    public static void interruptPlaying() {
        try {
            if (audioMessagePlayer != null) {
                // stop throws IllegalStateException on a player that is not started or prepared.
                // That exception is caught and logged below.
                audioMessagePlayer.stop();
                audioMessagePlayer.release();
                if (playing.contains(audioMessagePlayer)) playing.remove(audioMessagePlayer);
                currentlyPlayingURL = null;
                audioMessagePlayer = null;
            }
        }
        catch(IllegalStateException ise)
        {
            Log.e("THIS STATE IS ILLEGAL", ""+ise.getMessage());
        }
    }
}
