/*
 * An image view with a loading indicator that acts as a Picasso Target, so loads by resource id,
 * URL string or Uri all end in the same callbacks, which show the bitmap and hide the indicator.
 * The constructor switches on a software layer with a drop-shadow paint on API 11 and later, and
 * reads a rounded flag from its attributes. onPrepareLoad shows the placeholder Picasso passes, or
 * hides the image when there is none.
 */
package com.evdavex.smugchat.ui.element;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.net.PicassoWrapper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class LoadingImage extends RelativeLayout implements Target {

    private final ImageView icon;

    private final View progress;

    /**
     * True when attribute index 0 of the LoadingImage styleable is greater than zero; otherwise
     * false.
     */
    boolean rounded;

    @SuppressLint("NewApi")
    public LoadingImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        Paint paintBorder = new Paint();

        // The shadow paint is passed as the layer paint, and the software layer type it uses first
        // exists on API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(LAYER_TYPE_SOFTWARE, paintBorder);
            paintBorder.setShadowLayer(4.0f, 0.0f, 2.0f, 0xFF000000);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingImage);
        if (a != null) {
            rounded = a.getInteger(0, 0) > 0;
            a.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.loading_image, this, true);

        // Because the fields are final, both branches must assign them; in the null branch they
        // stay null.
        if (v != null) {
            icon = (ImageView) v.findViewById(R.id.loadingImage_image);
            progress = v.findViewById(R.id.loadingImage_loading);
        } else {
            icon = null;
            progress = null;
        }
    }

    public void setImageResource(final int resId) {
        icon.setVisibility(View.VISIBLE);
        // The progress view is hidden as soon as the request is queued, not when the bitmap
        // arrives; onBitmapLoaded hides it again.
        PicassoWrapper.loadImage(SmugApplication.getInstance().getPicasso(), resId, this);
        progress.setVisibility(View.GONE);
    }

    public void setImageUrl(final String url) {
        PicassoWrapper.loadImage(SmugApplication.getInstance().getPicasso(), url, this);
        progress.setVisibility(View.GONE);
    }

    public void setImageUrl(Uri url, int defaultResID) {
        PicassoWrapper.loadImage(SmugApplication.getInstance().getPicasso(), url, this, defaultResID);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        icon.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
            icon.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        icon.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        // A null placeholder hides the icon until onBitmapLoaded or onBitmapFailed makes it
        // visible again.
        if (drawable != null) {
            icon.setImageDrawable(drawable);
        } else {
            icon.setVisibility(View.GONE);
        }
    }
}
