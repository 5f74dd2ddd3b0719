/*
 * Displays a single image with a progress bar, loading through Picasso with the view itself as the
 * Target. Two load paths share these callbacks: chooseImage puts a candidate URL in pending and
 * promotes it to chosenUrl only when the bitmap arrives, while loadRemoteImage sets loadingRemote
 * and hands the bitmap to the remote listener. Each entry point ignores calls while its own flag
 * is set. On failure the view falls back to the last chosen URL or to the default icon.
 * setProgress and setProgressPending let callers drive the bar directly.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.net.PicassoWrapper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ImagePicker extends RelativeLayout implements Target {

    public interface OnRemoteImageLoadedListener {
        public void onRemoteImageLoaded(Bitmap b);
    }

    /**
     * Shown when no URL has been chosen or a reload fails; read from attribute index 0 of the
     * styleable in the constructor, with contact_chat_icon as the default.
     */
    final int defaultIcon;
    private ImageView image;
    private ProgressBar progress;
    private OnRemoteImageLoadedListener remoteListener;
    private boolean loadingRemote = false;
    /**
     * URL of a chooseImage load in flight, or null when none is running; isPending reports exactly
     * this.
     */
    private String pending;
    /**
     * Last URL whose chooseImage load succeeded; resetImage reloads it.
     */
    private String chosenUrl;

    public ImagePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_picker, this, true);

        image = (ImageView) findViewById(R.id.imagePicker_image);
        progress = (ProgressBar) findViewById(R.id.imagePicker_progress);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabeledEditText);

        if (a != null) {
            defaultIcon = a.getResourceId(0, R.drawable.contact_chat_icon);
            a.recycle();
        } else {
            defaultIcon = R.drawable.contact_chat_icon;
        }
    }

    public void loadRemoteImage(final String uri) {
        // Calls made while a remote load is running are dropped, not queued; the flag is cleared
        // when a bitmap arrives or the load fails.
        if (!loadingRemote) {
            loadingRemote = true;
            PicassoWrapper.loadImage(SmugApplication.getInstance().getPicasso(), uri, this);
            progress.setIndeterminate(true);
            progress.postInvalidate();
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the given image with Picasso unless another load is still pending.
     */
    public void chooseImage(final String uri) {
        if (pending == null) {
            // The URL becomes chosenUrl only in onBitmapLoaded, so a failed choice leaves the
            // previous selection in place.
            pending = uri;
            PicassoWrapper.loadImage(SmugApplication.getInstance().getPicasso(), uri, this);
        }
    }

    public void previewImage(Bitmap b) {
        image.setImageBitmap(b);
        image.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the last accepted image again: it reloads chosenUrl when that is non-empty, otherwise
     * sets the default icon, and hides the progress bar in both cases.
     */
    public void resetImage() {
        if (chosenUrl != null && chosenUrl.length() > 0) {
            PicassoWrapper.loadImage(SmugApplication.getInstance().getPicasso(), chosenUrl, this);
        } else {
            image.setImageResource(defaultIcon);
        }
        image.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    public String getSelectedUrl() {
        return chosenUrl;
    }

    /**
     * Switches the bar to determinate mode and scales the fraction to its range; for example, with
     * a max of 100, a completion of 0.42 rounds to 42.
     */
    public void setProgress(double completion) {
        if (progress.isIndeterminate()) {
            progress.setIndeterminate(false);
            progress.postInvalidate();
        }
        progress.setVisibility(View.VISIBLE);
        progress.setProgress((int) Math.round(progress.getMax() * completion));
    }

    public void setProgressPending() {
        progress.setIndeterminate(true);
        progress.postInvalidate();
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        Log.v("ImagePicker", "Loaded bitmap from " + loadedFrom + " Loading remote is " + (loadingRemote ? "true" : "false"));
        // A loadRemoteImage success with no chooseImage pending also lands here and keeps chosenUrl.
        if (pending != null) {
            chosenUrl = pending;
        }
        // Cleared on every success, so chooseImage accepts a new URL afterwards.
        pending = null;

        // The bitmap and the full bar are set in a posted runnable so that they run on the UI
        // thread.
        post(new Runnable() {
            @Override
            public void run() {
                image.setImageBitmap(bitmap);
                progress.setProgress(progress.getMax());
            }
        });

        // Only loadRemoteImage loads notify the remote listener; any exception it throws is caught
        // and printed.
        try {
            if (loadingRemote) {
                Log.v("ImagePicker", "loadingRemote is true");
                if (remoteListener != null) {
                    remoteListener.onRemoteImageLoaded(bitmap);
                }
                loadingRemote = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The bar is hidden 419 ms later, so the full bar stays visible briefly before only the
        // image remains.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
            }
        }, 419);
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        Log.v("ImagePicker", "Failed to load bitmap");
        // With no chooseImage or remote load in flight, the failed load was resetImage's own reload.
        final boolean revert = pending != null || loadingRemote;
        pending = null;
        loadingRemote = false;
        post(new Runnable() {
            @Override
            public void run() {
                // Showing the default icon directly, rather than calling resetImage, keeps a
                // failing chosenUrl from being requested again and again.
                if (revert) {
                    ImagePicker.this.resetImage();
                } else {
                    image.setImageResource(defaultIcon);
                    image.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        // Puts the bar into indeterminate spinning while Picasso fetches the image.
        post(new Runnable() {
            @Override
            public void run() {
                progress.setIndeterminate(true);
                progress.postInvalidate();
                progress.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setOnRemoteImageLoadedListener(OnRemoteImageLoadedListener listener) {
        remoteListener = listener;
    }

    public boolean isPending() { return pending != null; }

}
