/*
 * Shows an attachment thumbnail in a conversation, with overlays for video, upload progress and
 * failure. setPhotoInfo starts a Picasso load with this view as its Target. Picasso then calls
 * onPrepareLoad, which shows a placeholder, and onBitmapLoaded, which puts in the image.
 * setPhotoInfo then sets the overlay visibilities from the attachment's flags and from the
 * tracker. Set the tracker before setPhotoInfo, because progress is read only during that call.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.mailman.MediaUploadService;
import com.evdavex.smugchat.net.FileCache;
import com.evdavex.smugchat.ui.transform.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This class handles displaying of previews within a conversation view.
 */
public class ConversationMediaPreview extends FrameLayout implements Target {
    final ImageView imageView;
    final ImageView transcodingIndicator;
    final ImageView failureIndicator;
    final ProgressBar progressIndicator;
    final View playIndicator;
    final TextView playText;
    /**
     * Optional. While it is null, setPhotoInfo uses an upload progress of 0.0, and the progress
     * bar stays hidden.
     */
    private MediaUploadService.MediaUploadTracker mUploadProgressTracker;

    public void setUploadProgressTracker(MediaUploadService.MediaUploadTracker tracker) {
        mUploadProgressTracker = tracker;
    }

    public ConversationMediaPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.elem_conversation_media_preview, this);

        imageView = (ImageView) findViewById(R.id.mediaPreview_previewImage);
        transcodingIndicator = (ImageView) findViewById(R.id.mediaPreview_transcodingVideo);
        failureIndicator = (ImageView) findViewById(R.id.mediaPreview_failed);
        progressIndicator = (ProgressBar) findViewById(R.id.mediaPreview_loadingProgress);
        playIndicator = findViewById(R.id.mediaPreview_play);
        playText = (TextView) findViewById(R.id.mediaPreview_duration);
    }

    public ConversationMediaPreview(Context ctx) {
        this(ctx, null);
    }

    /**
     * Stickers skip resize, centerCrop and the rounded transform, so they load at their own size.
     * A path that starts with "http" (https included) is first looked up in FileCache: a local
     * copy loads as a file, otherwise the URL loads. Any other path loads as a local file. A null
     * or empty path starts no load, so the image view keeps what it already shows.
     */
    public void setPhotoInfo(Picasso imageLoader, AttachmentInfo info, boolean isSticker) {
        long duration = 0;

        if (info.getPhotoPath() != null && !info.getPhotoPath().isEmpty()) {
            if (!isSticker) {
                if (info.getPhotoPath().indexOf("http") == 0) {

                    String path = FileCache.getLocalMediaPath(getContext(), info.getPhotoPath());

                    if (!TextUtils.isEmpty(path)) {

                        // Density turns the 100 dp target into pixels; for example, density 2.0
                        // gives a 200x200 resize.
                        float dp = 0;

                        if (getResources() != null
                            && getResources().getDisplayMetrics() != null) {
                            dp = getResources().getDisplayMetrics().density;
                        }

                        imageLoader
                            .load(new File(path))
                            .resize((int)(100.f * dp), (int)(100.f * dp))
                            .centerCrop()
                            .transform(transform)
                            .into(this);

                    } else {

                        // Uncached URLs and local paths resize to a fixed 100x100 pixels, not
                        // scaled by density.
                        imageLoader.load(info.getPhotoPath())
                            .resize(100, 100)
                            .centerCrop()
                            .transform(transform)
                            .into(this);
                    }
                }
                else {
                    imageLoader.load(new File(info.getPhotoPath()))
                        .resize(100, 100)
                        .centerCrop()
                        .transform(transform)
                        .into(this);
                }
            }
            else {
                if (info.getPhotoPath().indexOf("http") == 0) {

                    String path = FileCache.getLocalMediaPath(getContext(), info.getPhotoPath());

                    if (!TextUtils.isEmpty(path)) {

                        float dp = 0;

                        if (getResources() != null
                            && getResources().getDisplayMetrics() != null) {
                            dp = getResources().getDisplayMetrics().density;
                        }

                        imageLoader
                            .load(new File(path))
                            .into(this);

                    } else {

                        imageLoader.load(info.getPhotoPath())
                            .into(this);
                    }
                }
                else {
                    imageLoader.load(new File(info.getPhotoPath()))
                        .into(this);

                }
            }

        }

        if (info.isVideo()) {
            String payload = info.getVideoDuration();
            if (payload != null) {
                // Removes grouping commas, so "1,234.5" becomes "1234.5" and rounds to 1235
                // seconds. A value that is still not numeric makes Double.valueOf throw.
                payload = payload.replaceAll(",","");
            }
            if (payload != null) {
                duration = Math.round(Double.valueOf(payload));
            }
            // Formats the duration as minutes and two-digit seconds; for example, 125 seconds
            // shows "2:05".
            playText.setText(String.format(Locale.getDefault(), "%d:%02d",
                TimeUnit.SECONDS.toMinutes(duration),
                TimeUnit.SECONDS.toSeconds(duration) % 60
                ));
            // The duration text is hidden when the duration is unknown (0) or is 15 minutes (900
            // s) or more. The play icon still shows in both cases.
            if (duration == 0 || duration >= 60*15) {
                playText.setVisibility(View.GONE);
            }
            else {
                playText.setVisibility(View.VISIBLE);
            }
            playIndicator.setVisibility(View.VISIBLE);
        }
        else {
            playIndicator.setVisibility(View.GONE);
            playText.setVisibility(View.GONE);
        }

        double uploadingProgress = 0.0;
        if (mUploadProgressTracker != null) {
            uploadingProgress = mUploadProgressTracker.getMediaUploadProgress(info);
        }

        // The progress bar appears only for a pending attachment whose tracker reports nonzero
        // progress.
        if (uploadingProgress == 0.0 || !info.getPending()) {
            progressIndicator.setVisibility(View.GONE);
        }
        else {
            if (info.isVideo()) {
                playIndicator.setVisibility(View.VISIBLE);
            }
            else {
                playIndicator.setVisibility(View.GONE);
            }
            playText.setVisibility(View.GONE);
            progressIndicator.setVisibility(View.VISIBLE);
            boolean dirty = false;
            // Double.MIN_VALUE is the smallest positive double, so any positive progress switches
            // the bar to determinate. For example, progress 0.4 with a max of 100 sets 40.
            if (uploadingProgress > Double.MIN_VALUE) {
                if (progressIndicator.isIndeterminate()) {
                    dirty = true;
                }
                progressIndicator.setIndeterminate(false);
                progressIndicator.setProgress((int) Math.round(progressIndicator.getMax()
                    * uploadingProgress));
            }
            else {
                if (!progressIndicator.isIndeterminate()) {
                    progressIndicator.setIndeterminate(false);
                    dirty = true;
                }
            }
            // The bar is redrawn only when its indeterminate mode has changed.
            if (dirty) {
                progressIndicator.invalidate();
            }
        }

        // This check runs last, so it overrides the progress settings above. Resampling shows the
        // bar and the transcoding icon, and any positive progress hides the bar again.
        if (info.getFailed()) {
            failureIndicator.setVisibility(View.VISIBLE);
            if (info.getResampling()) {
                progressIndicator.setIndeterminate(false);
                progressIndicator.setVisibility(View.VISIBLE);
                transcodingIndicator.setVisibility(View.VISIBLE);
                progressIndicator.invalidate();
            }
            else {
                transcodingIndicator.setVisibility(View.GONE);
            }
            if (uploadingProgress > 0.0) {
                progressIndicator.setIndeterminate(false);
                progressIndicator.invalidate();
                progressIndicator.setVisibility(View.GONE);
            }
        }
        else {
            failureIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * One rounded-corner transform instance, shared by every non-sticker load.
     */
    final Transformation transform = new RoundedTransformation(10, 2);

    /**
     * Picasso keeps only a weak reference to a Target, so using the view itself as the target
     * keeps it alive while it is on screen.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    /**
     * The placeholder stays in place if the load fails, because onBitmapFailed does nothing.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        imageView.setImageResource(R.drawable.ic_preimage);
    }
}
