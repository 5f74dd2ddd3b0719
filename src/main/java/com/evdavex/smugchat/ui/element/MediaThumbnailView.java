/*
 * A thumbnail tile for a device gallery item that can be checked. setMediaData loads a MediaStore
 * mini thumbnail synchronously, picking the video or image thumbnail table by the item's type, and
 * keeps the item. As a Picasso Target it also shows and hides its loading spinner. The checked
 * state drives a selector overlay, and the label, count and height can be set per tile.
 */
package com.evdavex.smugchat.ui.element;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.info.obj.GalleryMediaObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MediaThumbnailView extends FrameLayout implements Target, Checkable {

	private final TextView count;

	/**
	 * The last item passed to setMediaData, kept after its thumbnail is shown.
	 */
	GalleryMediaObject mGMO;

	final TextView label;
	final View selector;
	final ImageView imageView;
	final ProgressBar loading;

	static void LOGV(String format, Object... args) {
		Log.v("MediaThumbnailView", String.format(format, args));
	}

	public MediaThumbnailView(Context ctx) {
		super(ctx);
		LayoutInflater.from(ctx).inflate(R.layout.elem_media_view, this);
		imageView = (ImageView) findViewById(R.id.mediaView_image);
		loading = (ProgressBar) findViewById(R.id.mediaView_videoLoading);
		label = (TextView) findViewById(R.id.mediaView_label);
		selector = findViewById(R.id.mediaView_selector);
        count = (TextView)findViewById(R.id.mediaView_count);
	}

	public void setMediaData(ContentResolver resolver, GalleryMediaObject gmo) {
        if(gmo.isVideo()) {
            setVideoUri(resolver, gmo.getId(), gmo.getPath());
        } else {
            // getThumbnail blocks the calling thread and may return null, in which case the image
            // is cleared.
            imageView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(resolver, gmo.getId(), MediaStore.Images.Thumbnails.MINI_KIND, null));
        }
        mGMO = gmo;
	}

	/**
	 * Only the id is used to fetch the video mini thumbnail; the path is just logged.
	 */
	public void setVideoUri(ContentResolver resolver, long id, String uri) {
		LOGV("setVideoPath(%s)", uri);
		imageView.setImageBitmap(MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null));
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
		LOGV("loaded bitmap");
		loading.setVisibility(View.GONE);
		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBitmapFailed(Drawable drawable) {
		LOGV("Failed to load bitmap");
		loading.setVisibility(View.GONE);
	}

	@Override
	public void onPrepareLoad(Drawable drawable) {
		loading.setVisibility(View.VISIBLE);
	}

	public void setLabel(String lbl) {
		label.setText(lbl);
		label.setVisibility(View.VISIBLE);
	}

	/**
	 * Converts dp to pixels with rounding: at density 2.0, h = 100 gives (int) 200.5 = 200, and at
	 * density 1.5, h = 75 gives (int) 113.0 = 113. The height is written into the existing layout
	 * params without requesting a layout, so it takes effect at the next layout pass.
	 */
	public void setHeight(int h) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		int pixels = (int) (h * scale + 0.5f);
		if (imageView.getLayoutParams() != null) {
			imageView.getLayoutParams().height = pixels;
		}
	}

    public void setCount(int num) {
        count.setText(String.valueOf(num));
        count.setVisibility(View.VISIBLE);
    }

    private boolean isChecked = false;

	@Override
	public void setChecked(boolean checked) {
		Log.v("MediaItem", "Checking? " + (checked ? "yes." : "no."));
		// The selector overlay's visibility follows this flag, and toggle flips it by calling this
		// method.
		isChecked = checked;
		if (isChecked) {
			selector.setVisibility(View.VISIBLE);
		} else {
			selector.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void toggle() {
		setChecked(!isChecked);
	}
}
