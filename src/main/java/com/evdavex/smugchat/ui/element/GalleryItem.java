/*
 * Shows one chat attachment as a still image that can switch to inline video playback with a
 * MediaController. Two flags coordinate the play button and the file download, which can finish in
 * either order: readytoplay records that play was pressed, and loadedandready records that
 * onFileLoaded has attached the video file. Whichever of the two events comes second starts
 * playback, while the first only shows the progress bar or waits. When the video completes, the
 * video surface and controls are hidden and the image returns; error() also falls back to the
 * image and shows a toast.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.net.OnFileLoadedListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

public class GalleryItem extends RelativeLayout implements OnFileLoadedListener, Target, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, View.OnClickListener {

	public interface OnDeleteClickedListener {
		public void onDeleteClicked(GalleryItem gallery);
	}

	final VideoView player;
	final RelativeLayout playButton;
	final LinearLayout infobox;
	final TouchImageView image;
	final ProgressBar loadingBar;
	final ProgressBar progBar;
	private OnDeleteClickedListener mOnDeleteClickedListener;
	private OnFileLoadedListener onFileLoadedListener;
	private MediaController control;
	/**
	 * Set the first time the play button is pressed and never cleared in this class, so a later
	 * onFileLoaded starts playback at once.
	 */
	private boolean readytoplay = false;
	/**
	 * Set once the downloaded file is attached to the VideoView; from then on the play button
	 * toggles between play and pause instead of showing the progress bar.
	 */
	private boolean loadedandready = false;

	AttachmentInfo mAttachmentInfo;

	public GalleryItem(Context context) {
		this(context, null);
	}

	public GalleryItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GalleryItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.elem_gallery_item, this);

		infobox = (LinearLayout) findViewById(R.id.infobox);
		playButton = (RelativeLayout) findViewById(R.id.videoplaybutton);
		image = (TouchImageView) findViewById(R.id.galleryItem_image);
		loadingBar = (ProgressBar) findViewById(R.id.galleryItem_videoLoading);
		progBar = (ProgressBar) findViewById(R.id.progbar);
		player = (VideoView) findViewById(R.id.galleryItem_video);
		// The controller is bound to the VideoView here but only attached as its controller in
		// onFileLoaded, once a URI exists.
		control = new MediaController(context);
		control.setMediaPlayer(player);

		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The work is posted to the UI thread, which swaps the image for the video surface
				// before deciding whether playback can begin.
				post(new Runnable() {

					@Override
					public void run() {
						readytoplay = true;
						loadingBar.setVisibility(View.GONE);
						player.setVisibility(View.VISIBLE);
						image.setVisibility(View.GONE);
						control.setVisibility(View.VISIBLE);
						// With no file attached there is nothing to play yet, so only the progress
						// bar shows; because readytoplay is now true, onFileLoaded will start
						// playback later.
						if (!loadedandready) {
							progBar.setVisibility(View.VISIBLE);
						} else {
							progBar.setVisibility(View.GONE);
							control.show();
							if (player.isPlaying()) {
								player.pause();
							} else {
								player.start();
							}
						}

					}
				});
			}
		});

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				post(new Runnable() {
					public void run() {
						player.setVisibility(View.GONE);
						control.setVisibility(View.GONE);
						image.setVisibility(View.VISIBLE);
						player.stopPlayback();
					}

				});

			}

		});

		// Each prepare rewinds to the first frame, and anything already playing is stopped before
		// the seek.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				if (player.isPlaying()) {
					player.stopPlayback();
				}
				player.seekTo(0);
			}

		});

	}

	public void setPhotoBitmap(Bitmap b) {
		image.setImageBitmap(b);
		image.setVisibility(View.VISIBLE);
	}

	public void showPlayButton(boolean t) {
		playButton.setVisibility(t ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onFileLoaded(final File f) {
		// A null attachment info counts as a video, so the file is attached unless the attachment
		// is known not to be a video.
		if (mAttachmentInfo == null || mAttachmentInfo.isVideo()) {

			// readytoplay is checked again inside the runnable because play may be pressed between
			// posting and running.
			post(new Runnable() {
				@Override
				public void run() {
					loadedandready = true;
					player.setMediaController(control);
					player.setVideoURI(Uri.fromFile(f));
					player.requestFocus();
					if (readytoplay) {
						player.start();
					}
				}
			});
			// This check runs immediately, before the posted setup, so the progress bar is hidden
			// and the controls shown if play was already pressed.
			if (readytoplay) {
				progBar.setVisibility(View.GONE);
				control.show();
			}
		}
	}

	@Override
	public void error() {
		Log.v("GalleryItem", "Error loading video");

		// Returns the view to the still image, hiding the spinner and the video surface, then
		// posts a toast that formats the attachment's video path into the error string.
		loadingBar.setVisibility(View.GONE);
		player.setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);

		post(new Runnable() {
			@Override
			public void run() {
				if (getContext() != null)
					Toast.makeText(
							getContext(),
							String.format(getContext().getString(R.string.VIDEO_LOAD_ERROR),
									mAttachmentInfo.getVideoPath()), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
		image.setImageBitmap(bitmap);
	}

	@Override
	public void onBitmapFailed(Drawable drawable) {

	}

	@Override
	public void onPrepareLoad(Drawable drawable) {

	}

	public void setOnDeleteClickedListener(OnDeleteClickedListener l) {
		mOnDeleteClickedListener = l;
	}

	public void setOnFileLoadedListener(OnFileLoadedListener onFileLoadedListener) {
		this.onFileLoadedListener = onFileLoadedListener;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		player.post(new Runnable() {
			@Override
			public void run() {
				player.stopPlayback();
			}
		});
	}

	/**
	 * A click on any view that uses this item as its click listener is forwarded to the delete
	 * listener, if one is set.
	 */
	@Override
	public void onClick(View view) {
		if (mOnDeleteClickedListener != null)
			mOnDeleteClickedListener.onDeleteClicked(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		player.post(new Runnable() {
			@Override
			public void run() {
				if (player.isPlaying()) {
					player.stopPlayback();
				}
				player.seekTo(0);
			}
		});
	}

	/**
	 * The pause is queued on the player, but the progress bar and controls are hidden at once, as
	 * INVISIBLE rather than GONE, so they keep their space.
	 */
	public void pausePlayer() {
		player.post(new Runnable() {
			@Override
			public void run() {
				player.pause();
			}
		});
		progBar.setVisibility(View.INVISIBLE);
		control.setVisibility(View.INVISIBLE);
	}
}
