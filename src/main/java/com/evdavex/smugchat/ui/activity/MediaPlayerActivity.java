/*
 * Shows one image or video, given as a path in the launching intent, full screen so the user can
 * decide whether to add it. The image is drawn from the file through Picasso; the video plays in a
 * VideoView with a MediaController, and the progress bar hides once either is ready. ADD finishes
 * with RESULT_OK and the path under "path", and CANCEL finishes with RESULT_CANCELED. With neither
 * extra present the activity finishes at once.
 */
package com.evdavex.smugchat.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.evdavex.smugchat.R;
import com.squareup.picasso.Callback;

import java.io.File;

public class MediaPlayerActivity extends SmugActivity
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener  {

    public static String ARG_VIDEO = "media.video";
    public static String ARG_IMAGE = "media.image";
    /**
     * MediaPickerActivity reads the returned path under this same "path" key.
     */
    public static final String ARG_MEDIA_PATH = "path";

    MediaController controller;
    VideoView video;
    ImageView image;
    ProgressBar loading;
    /**
     * showImage or playVideo fills this before either menu action sends it back.
     */
    final Intent returnIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media_player);
        video = (VideoView)findViewById(R.id.mediaPlayer_video);
        image = (ImageView)findViewById(R.id.mediaPlayer_image);
        controller = new MediaController(this);
        loading = (ProgressBar)findViewById(R.id.mediaPlayer_loading);
        controller.setAnchorView(video);

        Intent intent;
        // The video extra is checked first, so an intent with both shows the video.
        if ((intent = getIntent()) != null) {
            if (intent.hasExtra(ARG_VIDEO)) {
                playVideo(intent.getStringExtra(ARG_VIDEO));
            } else if (intent.hasExtra(ARG_IMAGE)) {
                showImage(intent.getStringExtra(ARG_IMAGE));
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Both items use Menu.NONE as id and are handled by their own click listeners rather than
        // onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, Menu.NONE, Menu.NONE, getString(R.string.ADD))
                        .setIcon(android.R.drawable.ic_menu_add)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                setResult(RESULT_OK, returnIntent);
                                finish();
                                return true;
                            }
                        })
                , MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, Menu.NONE, Menu.NONE, getString(R.string.CANCEL))
                        .setIcon(android.R.drawable.ic_menu_close_clear_cancel)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                setResult(RESULT_CANCELED, returnIntent);
                                finish();
                                return true;
                            }
                        })
                , MenuItem.SHOW_AS_ACTION_IF_ROOM);


        return super.onCreateOptionsMenu(menu);

    }

    void showImage(String path) {
        LOGV("Showing image %s", path);
        returnIntent.putExtra(ARG_MEDIA_PATH, path);
        this.image.setVisibility(View.VISIBLE);
        this.video.setVisibility(View.GONE);
        this.controller.setVisibility(View.GONE);

        // On failure a toast is shown and the activity finishes after 1000 ms, leaving time to
        // read the message.
        getSmugApplication().getPicasso()
                .load(new File(path)).into(this.image, new Callback() {

            @Override
            public void onSuccess() {
                loading.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);

                    }
                });
            }

            @Override
            public void onError() {
                showToast("Could not show the image, sorry!");
                image.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);

            }
        });
    }

    void playVideo(String path) {
        returnIntent.putExtra(ARG_MEDIA_PATH, path);
        this.image.setVisibility(View.GONE);
        this.video.setVisibility(View.VISIBLE);
        this.controller.setVisibility(View.VISIBLE);
        video.setMediaController(controller);
        video.setOnPreparedListener(this);
        video.setOnCompletionListener(this);

        // setVideoPath starts preparing the file; onPrepared runs once it is ready.
        video.setVideoPath(path);
    }

    @Override
    public void onCompletion(MediaPlayer m) {
        // Showing the controller at the end leaves its controls visible so the user can replay.
        controller.post(new Runnable() {
            @Override
            public void run() {
                controller.show();

            }
        });

    }



    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Hides the progress bar, rewinds to the start and begins playback; an exception from
        // seekTo or start is only printed, and the activity stays open.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.GONE);
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                try {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }
}
