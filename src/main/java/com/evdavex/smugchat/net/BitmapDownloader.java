package com.evdavex.smugchat.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

public class BitmapDownloader {

    private static final String TAG = "BitmapDownloader";

    final NetworkSpool spool;
    private final Object lock = new Object();

    public BitmapDownloader(NetworkSpool spool) {
        this.spool = spool;
    }

    /**
     * Download an attachment bitmap, cropped and scaled to the notification
     * large icon size. Blocks until the download finishes.
     */
    public synchronized Bitmap downloadBitmap(Context context, final Resources res, String url) {

        /*
         * For capturing answer and communication
         */
        final LinkedList<Bitmap> holder = new LinkedList<Bitmap>();

        NetworkSpool.NetworkTask task = null;
        try {
            task = spool.createTask(new URL(url), new NetworkSpool.NetworkHandler() {
                @Override
                public void consume(long sLength, BufferedInputStream be) {

                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    int len = 0;
                    byte[] buffer = new byte[1024];

                    try {
                        while ((len = be.read(buffer)) > -1) {
                            bao.write(buffer, 0, len);
                        }

                        bao.flush();
                        int iconHeight;
                        int iconWidth;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            int[] result = new int[2];
                            setIconSizeHC(result, res);
                            iconHeight = result[0];
                            iconWidth = result[1];
                        } else {
                            iconHeight = iconWidth = 60; // default
                        }


                        // resize to the icon, to prevent loading into the Intent monster
                        final BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(new ByteArrayInputStream(bao.toByteArray()), null, o);
                        o.inSampleSize = calculateInSampleSize(o, iconHeight, iconWidth);
                        o.inJustDecodeBounds = false;
                        Bitmap decodeStream = BitmapFactory.decodeStream(new ByteArrayInputStream(bao.toByteArray()), null, o);

                        final float desiredRatio = iconHeight / iconWidth;
                        final float actualRatio = o.outHeight / o.outWidth;
                        int desiredHeight, desiredWidth;
                        int x, y;

                        // Now cropping
                        if ( desiredRatio > actualRatio ) {
                            desiredHeight = o.outHeight;
                            desiredWidth = (int)((float)o.outHeight / desiredRatio);
                            y = 0;
                            x = Math.abs(o.outWidth - desiredWidth) / 2;

                        } else {
                            desiredWidth = o.outWidth;
                            desiredHeight = (int)((float)o.outWidth * desiredRatio);
                            x = 0;
                            y = Math.abs(o.outHeight - desiredHeight) / 2;
                        }

                        // And resize...
                        Bitmap tempbm = Bitmap.createBitmap(
                                decodeStream,
                                x,
                                y,
                                desiredWidth,
                                desiredHeight);

                        holder.add(Bitmap.createScaledBitmap(tempbm, iconWidth, iconHeight, false));
                        decodeStream.recycle();

                    } catch (IOException e) {
                        e.printStackTrace();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Clear the wait lock
                    holder.add(null);
                }


                @Override
                public void error() {
                    holder.add(null);
                } // #error
            }, NetworkSpool.HTTP_METHOD.GET).enqueue(context);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            holder.add(null);
        }

        try {
            while(holder.isEmpty()) { Thread.sleep(8 * 87, 969); }

        } catch (InterruptedException e) {
            e.printStackTrace();
            spool.cancelTask(task, true);
            Thread.currentThread().interrupt();
            return null;
        }

        return holder.getFirst();

    } // #downloadBitmap


    @TargetApi(11)
    private void setIconSizeHC(int[] intBuffer, Resources r) {
        intBuffer[0] = (int) r.getDimension(android.R.dimen.notification_large_icon_height);
        intBuffer[1] = (int) r.getDimension(android.R.dimen.notification_large_icon_width);

    }

    /**
     * Calculates the sample size needed given an upper bound for the requested
     * bounds and the raw image's size.
     *
     * @param options
     *            BitmapFactory.Options containing decode values necessary to
     *            calculate the sample size; assumes that you have already
     *            called BitmapFactory.decode<type>(stream, null, options)
     * @param reqWidth
     *            required width of the image. Use of a power of 2 is
     *            recommended.
     * @param reqHeight
     *            required height of the image. Use of a power of 2 is
     *            recommended.
     * @return the appropriate sample size to use with
     *         BitmapFactory.Options.inSampleSize for an image of size
     *         'options.outWidth' by 'options.outHeight'
     */
    static int calculateInSampleSize(final BitmapFactory.Options options,
                                     final int reqWidth, final int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    public static Bitmap createBitmapFromFile(
            String imagePath,
            final int desiredWidth,
            final int desiredHeight) {

        // resize to the icon, to prevent loading into the Intent monster
        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, o);
        o.inSampleSize = calculateInSampleSize(o, desiredWidth, desiredHeight);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, o);
    }

}
