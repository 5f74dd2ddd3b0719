package com.evdavex.smugchat.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GalleryImage {
    public interface BitmapConsumer{
        void consumeBitmap(Bitmap b);
        void error();
    }

    private final Uri imageUri;

    public GalleryImage(Uri imageUri) {
        this.imageUri = imageUri;
    }

    /**
     * Returns the DATA column of the first row. Nothing here checks for a null cursor or an empty
     * result.
     */
    public String getPath(ContentResolver cr) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cur = cr.query(imageUri, projection, null, null, null);
        int column_index = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cur.moveToFirst();
        String out = cur.getString(column_index);
        cur.close();
        return out;
    }

    /**
     * Creates a scaled Bitmap from the given file.
     * @param file the image file to decode.
     * @param maxDimension the maximum size of the bitmap's length or width, whichever is larger.
     * @return the created Bitmap, or null if there was an error (possibly an OutOfMemoryError).
     */
    public Bitmap getBitmap(File file, int maxDimension) throws FileNotFoundException {
        Bitmap bitmap = null, out = null;
        Log.v("GalleryImage","inflating image....");

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass only reads outWidth and outHeight. No pixels are decoded.
        opts.inJustDecodeBounds = true;
        FileInputStream in = new FileInputStream(file);
        bitmap = BitmapFactory.decodeStream(in,null,opts);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int scale = 1;
        // Picks the largest power-of-two sample size that keeps both sides at least maxDimension.
        // For example, 4000x3000 with max 1000 gives scale 2, because at 4 the height would be
        // 750.
        while ( (opts.outWidth/(scale*2)>=maxDimension )&&(opts.outHeight/(scale*2)>=maxDimension)) {
            scale *= 2;
        }

        int minDimension = maxDimension;
        int height = opts.outHeight;
        int width = opts.outWidth;
        // The final size comes from the original dimensions, with the longer side capped at
        // maxDimension. For example, 4000x3000 with max 1000 gives deltasize 4 and 1000x750.
        float deltasize = 1;
        if (width > height) {
            if(width>maxDimension){
                deltasize = (float) width / minDimension;
            }
        } else {
            if(height>maxDimension){
                deltasize = (float) height / minDimension;
            }
        }
        int scaleWidth = Math.round(width / deltasize);
        int scaleHeight = Math.round(height / deltasize);

        Log.v("GalleryImage","scale factor: "+scale);
        opts = new BitmapFactory.Options();
        // Decodes with subsampling first, then resizes to the exact size. Any exception or
        // OutOfMemoryError leaves out null.
        opts.inSampleSize = scale;

        try{
            try (FileInputStream second = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(second,null,opts);
            }
            out = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
        }catch(OutOfMemoryError oome){
            oome.printStackTrace();
        }catch(Exception ee){
            ee.printStackTrace();
        }

        return out;
    }

}
