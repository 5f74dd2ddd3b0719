/*
 * Shrinks a photo attachment so that its longer side falls to about 1024 pixels, and applies its
 * EXIF orientation. The DownsamplePhoto action marks the attachment as resampling, saves it, and
 * decodes on the application thread pool. The worker reports back by starting this service again
 * with Succeed or Fail, so the database writes that follow happen on the service thread. On
 * success the attachment gets the new path, leaves resampling and is passed to MailmanService; on
 * failure it is saved as failed with resampling still set. Video attachments are ignored.
 */
package com.evdavex.smugchat.mailman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.evdavex.smugchat.info.obj.AttachmentInfo;
import com.evdavex.smugchat.net.FileCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PhotoDownsamplerService extends SmugIntentService {
    /**
     * This is the longest side, in pixels, that the halving in shrinkPhoto aims for.
     */
    static final int MAX_DIMENSION = 1024;

    public static final class Actions {
        public static final String DownsamplePhoto = "DownPhoto";
        private static final String Succeed = "Succeed";
        private static final String Fail = "Failed";
    }

    public static final class Arguments {
        public static final String MediaInfo = "Arg.AttachmentInfo";
        private static final String DownsampledPhotoPath = "Arg.PhotoPath";
    }

    public PhotoDownsamplerService() {
        super("PhotoDownsampler");
    }

    /**
     * This is the entry point for callers; the attachment travels to the service as a parcelable
     * extra.
     */
    public static void downsamplePhotoAttachment(Context context, AttachmentInfo attachmentInfo) {
        Intent intent = new Intent(context, PhotoDownsamplerService.class);
        intent.setAction(Actions.DownsamplePhoto);
        intent.putExtra(Arguments.MediaInfo, attachmentInfo);
        context.startService(intent);
    }

    private static Bitmap rotateImageFromExif(Bitmap bmp, ExifInterface exif) {
        // applies the EXIF orientation tag to the bitmap
        Matrix transform = new Matrix();
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                transform.preScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                transform.preScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                transform.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                transform.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                transform.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose is a 90 degree turn followed by a horizontal mirror; transverse does
                // the same turn with a vertical mirror.
                transform.preRotate(90);
                transform.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                transform.preRotate(90);
                transform.postScale(1, -1);
                break;
            // A normal or unrecognised orientation returns the same bitmap object, without making
            // a copy.
            default:
                return bmp;
        }
        // Filtering is on, so the result is smoothed; 90 and 270 degree turns swap width and
        // height in the new bitmap.
        return Bitmap.createBitmap(bmp, 0, 0, width, height, transform, true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AttachmentInfo mediaInfo = (AttachmentInfo) intent.getParcelableExtra(Arguments.MediaInfo);
        String action = intent.getAction();
        if (Actions.DownsamplePhoto.equals(action)) {
            if (mediaInfo != null && mediaInfo.isVideo() == false)
                shrinkPhoto(mediaInfo);
        } else if (Actions.Succeed.equals(action)) {
            if (mediaInfo != null) {
                String path = intent.getStringExtra(Arguments.DownsampledPhotoPath);
                if (path != null)
                    mediaInfo.setPhotoPath(path);
                mediaInfo.setResampling(false);
                getSmugApplication().getDbSpool().getPhotoWriter().save(mediaInfo);
                // MailmanService is told about the finished attachment, using its own action and
                // extra names.
                Intent reportIntent = new Intent(this, MailmanService.class);
                reportIntent.setAction("Downsampling.Success");
                reportIntent.putExtra("AttachmentInfo.arg", mediaInfo);
                startService(reportIntent);
            }
        } else if (Actions.Fail.equals(action) && mediaInfo != null) {
            mediaInfo.setFailed(true);
            // Resampling is left true on failure, unlike the success branch, which clears it.
            mediaInfo.setResampling(true);
            getSmugApplication().getDbSpool().getPhotoWriter().save(mediaInfo);
        }
    }

    void shrinkPhoto(final AttachmentInfo mediaInfo) {
        // The worker fills in this one intent and sends it back to this service with the result;
        // it already holds the attachment.
        final Intent reportIntent = new Intent(getApplication(), PhotoDownsamplerService.class);
        reportIntent.putExtra(Arguments.MediaInfo, mediaInfo);
        final FileCache fileCache = getSmugApplication().getFileCache();

        // The resampling flag is saved before work starts, so the stored row shows it while the
        // thread pool decodes.
        mediaInfo.setResampling(true);
        getSmugApplication().getDbSpool().getPhotoWriter().save(mediaInfo);

        getSmugApplication().getThreadPool().submit(new Runnable() {
            final Context app = getSmugApplication();

            @Override
            public void run() {
                Bitmap scaled = null;
                Bitmap rotated = null;

                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, without allocating any pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(mediaInfo.getPhotoPath(), options);
                    int pictureWidth = options.outWidth;
                    int pictureHeight = options.outHeight;
                    // Only images larger than 4096 * 256 = 1,048,576 pixels are resampled; smaller
                    // ones succeed with the original path and get no EXIF rotation.
                    if (pictureWidth * pictureHeight > 4096 * 256) {
                        int scaleRatio = 1;
                        // The longer side is halved until it is at most 1024, doubling the ratio
                        // each time; equal sides use the width loop. For a 4000 x 3000 image the
                        // width goes 4000, 2000, 1000, which gives inSampleSize 4 and a decode of
                        // about 1000 x 750.
                        if (pictureHeight > pictureWidth) {
                            for (int scaleHeight = pictureHeight; scaleHeight > MAX_DIMENSION; scaleHeight /= 2) {
                                scaleRatio *= 2;
                            }
                        } else {
                            for (int scaleWidth = pictureWidth; scaleWidth > MAX_DIMENSION; scaleWidth /= 2) {
                                scaleRatio *= 2;
                            }
                        }
                        options.inSampleSize = scaleRatio;
                        options.inJustDecodeBounds = false;
                        // The second pass decodes the pixels at the chosen sample size.
                        scaled = BitmapFactory.decodeFile(mediaInfo.getPhotoPath(), options);
                        if (scaled == null)
                            throw new IOException("Could not decode photo");
                        ExifInterface exif = new ExifInterface(mediaInfo.getPhotoPath());
                        rotated = rotateImageFromExif(scaled, exif);
                        // createTempFile may return null, and that case is reported as a failure.
                        File saveTo = fileCache.createTempFile(".jpg");
                        if (saveTo != null) {
                            try {
                                OutputStream os = new BufferedOutputStream(new FileOutputStream(saveTo));
                                // The output is written as JPEG at quality 100, whatever the
                                // source format was.
                                rotated.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                os.close();
                                scaled.recycle();
                                reportSuccess(saveTo.getCanonicalPath());
                            } catch (IOException e) {
                                e.printStackTrace();
                                reportFailed();
                            }
                        } else {
                            reportFailed();
                        }
                    } else {
                        reportSuccess(mediaInfo.getPhotoPath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    reportFailed();
                }
                // Both bitmaps are released on every path, including after failures.
                if (scaled != null)
                    scaled.recycle();
                if (rotated != null)
                    rotated.recycle();
            }

            void reportFailed() {
                reportIntent.setAction(Actions.Fail);
                app.startService(reportIntent);
            }

            void reportSuccess(String path) {
                reportIntent.putExtra(PhotoDownsamplerService.Arguments.DownsampledPhotoPath, path);
                reportIntent.setAction(Actions.Succeed);
                app.startService(reportIntent);
            }
        });
    }

}
