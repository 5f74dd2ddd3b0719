/*
 * Shows a message's photo attachments as a horizontally scrolling row of rounded square
 * thumbnails, placed in the own-message or other-message gallery. setData rebuilds the whole row:
 * each photo gets a ProgressBar placeholder and a hidden ImageView. Picasso loads the image from a
 * stored local file, a URL or a path, and its callback swaps the bar for the image. Pending
 * uploads also report progress to their bar through the UploadUpdateListener. setSelf or setOther,
 * setPreferences, setProgressUpdateListener and the click listener must be set before setData,
 * because setData reads them while building the row.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.SmugApplication;
import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.mailman.UploadUpdateListener;
import com.evdavex.smugchat.net.ProgressListener;
import com.evdavex.smugchat.ui.transform.RoundedTransformation;
import com.squareup.picasso.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class MessagePhoto extends RelativeLayout {
    /**
     * Maps a remote resource id to a local file path. When it is null, getLocalFile always falls
     * back to the photo's own path.
     */
    private SharedPreferences pref;
    private Context ctx;


    public void setPreferences(SharedPreferences preferences)
    {
        pref = preferences;
    }

    public interface OnItemClickedListener
    {
        void onItemClicked(ArrayList<AttachmentInfo> photos, AttachmentInfo photo);
        void onItemLongClicked(ArrayList<AttachmentInfo> photos, AttachmentInfo photo);
    }

    /**
     * One scroll view is reused across setData calls, so it must be detached from its previous
     * gallery before it is added again.
     */
    private HorizontalScrollView hz;
    private LinearLayout ownGal;
    private LinearLayout ownGallery;
    /**
     * Thumbnail edge in pixels: 100 dp scaled by densityDpi/160, so 320 dpi gives 200 px.
     */
    private float imageSquare;
    private static final float scalewidthheight = 100.0f;
    private OnItemClickedListener clickListener;
    private LinearLayout otherGallery;
    private boolean ownMessage;
    private UploadUpdateListener mProgressWatcher;
    private ArrayList<AttachmentInfo> photos = new ArrayList<AttachmentInfo>();
    private Boolean showCloseButton = false;


    public void setShowCloseButton(boolean value) {
        this.showCloseButton = value;
    }

    /**
     * Clearing both galleries detaches the shared scroll view. Adding it again while it still has
     * a parent would throw IllegalStateException.
     */
    private void removeLocalViews() {
        ownGal.removeAllViews();
        hz.removeAllViews();
        ownGallery.removeAllViews();
        otherGallery.removeAllViews();
    }

    public void setProgressUpdateListener(UploadUpdateListener watcher)
    {
        this.mProgressWatcher = watcher;
    }

    /**
     * The list is copied, so later changes to the caller's collection do not affect the thumbnails
     * or the lists passed to the click listener.
     */
    public void setData(Collection<AttachmentInfo> photos) {
        synchronized (this.photos) {
            this.photos.clear();
            this.photos.addAll(photos);
        }

        // Each call builds a fresh inner row, so views from the previous data set are not reused.
        ownGal = new LinearLayout(ctx);

        TextView tv = new TextView(ctx);

        removeLocalViews();

        try {
            if (this.photos.size() > 0) {
                LinearLayout.LayoutParams imParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                imParams.setMargins(5, 0, 5, 0);

                try {
                    // ownMessage, set by setSelf or setOther, decides which gallery hosts the
                    // scroll view.
                    if (ownMessage) {
                        ownGallery.addView(hz, imParams);
                        ownGallery.addView(tv);

                        ownGallery.setFocusable(false);
                    } else {
                        otherGallery.addView(hz, imParams);
                        otherGallery.setFocusable(false);
                        ownGallery.addView(tv);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                hz.addView(ownGal, imParams);
                hz.setFocusable(false);

                int count = 0;
                for (final AttachmentInfo photo : this.photos) {
                    final ProgressBar pb = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
                    // The bar takes the full thumbnail square until the image loads, keeping the
                    // row width stable.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) imageSquare, (int) imageSquare);
                    ownGal.addView(pb, params);

                    ImageView thumbnailImage = new ImageView(ctx);
                    thumbnailImage.setVisibility(GONE);
                    thumbnailImage.setFocusable(false);
                    final ImageView iv = thumbnailImage;
                    thumbnailImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(clickListener != null) {
                                // The listener receives a copy of the current photo list plus the
                                // tapped item, so it cannot change this view's list.
                                clickListener.onItemClicked(new ArrayList<AttachmentInfo>(MessagePhoto.this.photos), photo);
                            }
                        }
                    });
                    thumbnailImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if(clickListener != null) {
                                clickListener.onItemLongClicked(new ArrayList<AttachmentInfo>(MessagePhoto.this.photos), photo);
                                return true;
                            }
                            // Returning false when no listener is set leaves the long press
                            // unconsumed.
                            return false;
                        }
                    });

                    pb.setTag(photo);
                    // Only pending attachments get an upload progress hook, and only when a
                    // watcher was supplied.
                    if(mProgressWatcher != null && photo.getPending()){
                        mProgressWatcher.addProgressListener(photo,new ProgressListener() {
                            long mLastTotal;
                            @Override
                            public void updateProgress(final long total, final long progress) {

                                if(mLastTotal != 0 && total <= mLastTotal)
                                {
                                    pb.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pb.setProgress((int)progress/100);
                                        }
                                    });
                                }
                                else
                                {
                                    pb.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            Log.d("MessagePhoto","The max of the pb is currently "+pb.getMax());

                                            pb.setVisibility(VISIBLE);
                                            pb.setIndeterminate(false);
                                            pb.invalidate();
                                            // Byte counts are scaled down by 100 before they reach
                                            // the bar. For example, a total of 250000 gives a max
                                            // of 2500, and progress 120000 gives 1200. Updates
                                            // arrive off the UI thread, so they are posted to the
                                            // bar.
                                            pb.setMax((int)total/100);
                                            pb.setProgress((int)progress/100);
                                        }
                                    });

                                }
                            }
                        });
                    }

                    thumbnailImage.setScaleType(ImageView.ScaleType.FIT_XY);

                    //If it's a remote resource and we have it locally add the local file
                    String photoPath;
                    String localString;
                    // A local copy recorded for the remote id takes priority over the photo's own
                    // path.
                    localString = getLocalFile(photo.getRemoteResourceId());
                    if(localString.equals(""))
                    {
                        photoPath = photo.getPhotoPath();
                    }
                    else
                    {
                        photoPath = localString;
                    }

                    thumbnailImage.setTag(photoPath);
                    if(photoPath != null) {
                        // Any path containing "http" is loaded as a URL. Everything else is
                        // treated as a file path.
                        if (photoPath.contains("http")) {

                            SmugApplication.getInstance().getPicasso().load(photoPath).resize((int) imageSquare, (int) imageSquare).centerCrop()
                                    .placeholder(R.drawable.ic_preimage).error(R.drawable.ic_preimage).transform(new RoundedTransformation(15,1)).into(thumbnailImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // The load result decides visibility: the bar is hidden and
                                    // the thumbnail shown. On error the thumbnail is shown with
                                    // the placeholder drawable.
                                    pb.setVisibility(GONE);
                                    iv.setVisibility(VISIBLE);
                                }

                                @Override
                                public void onError() {
                                    pb.setVisibility(GONE);
                                    iv.setImageResource(R.drawable.ic_preimage);
                                    iv.setVisibility(VISIBLE);
                                }
                            });
                        } else {

                            SmugApplication.getInstance().getPicasso().load(new File(photoPath)).resize((int) imageSquare, (int) imageSquare).centerCrop()
                                    .placeholder(R.drawable.ic_preimage).error(R.drawable.ic_preimage).transform(new RoundedTransformation(15, 1)).into(thumbnailImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    pb.setVisibility(GONE);
                                    iv.setVisibility(VISIBLE);
                                }

                                @Override
                                public void onError() {
                                    pb.setVisibility(GONE);
                                    iv.setImageResource(R.drawable.ic_preimage);
                                    iv.setVisibility(VISIBLE);
                                }
                            });
                        }
                    }
                    ownGal.addView(thumbnailImage, imParams);

                    count++;
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored path only when the preference exists and the file is present on disk. In
     * every other case it returns an empty string, which the caller reads as "no local copy".
     */
    private String getLocalFile(String remoteResourceId) {

        if(pref == null)
        {
            return "";
        }
        String res = pref.getString(remoteResourceId, "");

        if(res == null || res.equals(""))
        {
            return "";
        }
        else
        {
            File mFile = new File(res);
            if(mFile.exists())
            {
                return res;
            }
        }

        return "";
    }

    public MessagePhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.elem_message_photo, this, true);

        ctx = context;

        Resources r = ctx.getResources();
        DisplayMetrics m = r.getDisplayMetrics();
        imageSquare = scalewidthheight * (m.densityDpi / 160f);

        hz = new HorizontalScrollView(ctx);
        hz.setHorizontalScrollBarEnabled(false);

        ownGal = new LinearLayout(ctx);
        ownGallery = (LinearLayout) findViewById(R.id.gallery_self);
        otherGallery = (LinearLayout) findViewById(R.id.gallery_other);
        ownGallery.setGravity(Gravity.FILL);
        otherGallery.setGravity(Gravity.FILL);
    }

    public void setSelf() {
        ownMessage = true;
        ownGallery.setVisibility(View.VISIBLE);
        otherGallery.setVisibility(View.GONE);
    }

    public void setOther() {
        ownMessage = false;
        ownGallery.setVisibility(View.GONE);
        otherGallery.setVisibility(View.VISIBLE);

    }

    public void setOnItemClickedListener(OnItemClickedListener listener)
    {
        this.clickListener = listener;
    }

}
