/*
 * Lets the user draw coloured strokes over a background image, optionally switch to a smudge mode,
 * and return the finished picture as the path of a temporary JPEG. onCreate takes the image source
 * from the intent or saved state and loads it with Picasso into this activity, which acts as the
 * load Target. Each load callback is forwarded to the DoodleView, and the loaded bitmap's aspect
 * ratio is recorded. Menu items toggle smudge mode, undo the last step in whichever mode is
 * showing, or finish. A smudge bake reports back through bitmapBaked, and the bakingToDoodle flag,
 * set before bakeImage is called, decides whether the baked result becomes the new drawing
 * background or is saved and returned. Saved drawings are centre-cropped to the background's
 * aspect ratio and returned with the original source through setResult.
 */
package com.evdavex.smugchat.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.evdavex.smugchat.R;
import com.evdavex.smugchat.ui.element.DoodleView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.belretor.smudge.SmudgeBitmapBakeListener;
import com.belretor.smudge.SmudgeHistory;
import com.belretor.smudge.SmudgeView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

/**
 * DoodleActivity.java
 *
 * An activity that lets you draw on an image.
 *
 * Extras arguments: Bitmap.bkg = a String of the background image (a URL or a local file path)
 * RETURN_BITMAP = a String of the path of the saved doodle (a tmp image)
 */
public class DoodleActivity extends SmugActionbarActivity
        implements Target, DialogInterface.OnCancelListener, SmudgeBitmapBakeListener {

    /**
     * Extra of the background bitmap acquired.
     */
    public static final String ARG_BACKGROUND_IMAGE = "Bitmap.bkg";

    /**
     * Return the path of the doodled image.
     */
    public final static String RETURN_BITMAP = "DOOOOOOOOOOOOOOOODLE";

    /**
     * The given original image, if passed.
     */
    public final static String RETURN_PATH = "Original";

    /**
     * Background image source, either a URL or a local file path. When the intent extra and the
     * saved state both hold one, the saved-state value is used; null means no background is
     * loaded.
     */
    String originalImage;

    RadioGroup colorPalette;

    RadioButton redButton, blueButton, greenButton, yellowButton;


    DoodleView doodler;

    /**
     * Width divided by height of the loaded background. A negative value means no bitmap has
     * loaded yet, so getDrawing skips cropping.
     */
    double bitmapRatio = -1;

    /**
     * Loading dialog; cancelling it finishes the activity.
     */
    private AlertDialog mLoadingDialog;

    /**
     * True while a bake started by the smudge toggle is pending; bitmapBaked then switches back to
     * drawing instead of saving. It also keeps a second toggle press from starting another bake.
     */
    private boolean bakingToDoodle;
    /**
     * Holds the bake result until switchToDoodleRunnable picks it up.
     */
    private Bitmap bakedImage;

    /**
     * Created in onCreate, so runnables posted to it run on the thread that ran onCreate.
     */
    private Handler handler;

    /**
     * Makes the baked smudge image the new doodle background and clears the stroke history, so
     * undo cannot step back past the bake. It then hides the smudge view, shows the palette and
     * rebuilds the menu, so the smudge and undo items match drawing mode.
     */
    private Runnable switchToDoodleRunnable = new Runnable() {
        @Override
        public void run() {
            doodler.setBackground(bakedImage);
            doodler.resetDrawHistory();
            bakingToDoodle = false;
            smudgeView.setVisibility(View.GONE);
            colorPalette.setVisibility(View.VISIBLE);
            refresher();
        }
    };

    private SmudgeView smudgeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        Intent intent = getIntent();
        // Portrait is requested here and again in onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (intent != null && intent.hasExtra(ARG_BACKGROUND_IMAGE)) {
            originalImage = intent.getStringExtra(ARG_BACKGROUND_IMAGE);
            LOGV("Original image is %s", originalImage);
        }

        // Runs after the intent check, so a restored value replaces the intent extra.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_BACKGROUND_IMAGE)) {
            originalImage = savedInstanceState.getString(ARG_BACKGROUND_IMAGE);
            LOGV("Original image is %s (after saving)", originalImage);
        }

        setContentView(R.layout.act_doodle);

        smudgeView = (SmudgeView)findViewById(R.id.doodle_smudge);
        smudgeView.setBitmapBakeListener(this);
        smudgeView.setParent(this);

        doodler = (DoodleView) findViewById(R.id.doodle_doodle);
        doodler.setParent(this);

        if (originalImage != null) {
            // Only a source that starts with "http" is loaded as a URL; anything else is treated
            // as a local file path.
            if (0 == originalImage.indexOf("http")) {
                getSmugApplication().getPicasso().load(originalImage).into(this);
            } else {

                // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight in
                // opts and allocates no pixels, so the real decode is left to Picasso.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                try {
                    BitmapFactory.decodeStream(new FileInputStream(new File(originalImage)), null, opts);

                    int height = opts.outHeight;
                    int width = opts.outWidth;
                    final int maxSize = 800;

                    // Scale so the longer side is at most 800. For example, 2000x1000 gives a
                    // factor of 2.5 and a size of 800x400. When width equals height, the
                    // height branch scales both sides.
                    float deltasize = 1.0f;
                    if (width > height && width > maxSize) {
                        deltasize = width / (float) maxSize;
                    }
                    else if (height >= width && height > maxSize) {
                        deltasize = height / (float) maxSize;
                    }

                    int scaleWidth = Math.round(width / deltasize);
                    int scaleHeight = Math.round(height / deltasize);

                    getSmugApplication().getPicasso().load(new File(originalImage)).resize(scaleWidth, scaleHeight).into(this);

                } catch(FileNotFoundException e) {
                    e.printStackTrace();
                    // If the file cannot be opened for measuring, the image is loaded without a
                    // resize.
                    getSmugApplication().getPicasso().load(new File(originalImage)).into(this);
                }



            }

        }

        colorPalette = (RadioGroup) findViewById(R.id.doodle_palette);

        blueButton = (RadioButton) findViewById(R.id.doodle_blue);
        redButton = (RadioButton) findViewById(R.id.doodle_red);
        greenButton = (RadioButton) findViewById(R.id.doodle_green);
        yellowButton = (RadioButton) findViewById(R.id.doodle_yellow);

        // The four paint colours are read once, when the listener is created, and each radio id
        // maps to one of them.
        colorPalette.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            final int red = getResources().getColor(R.color.red_paint);
            final int blue = getResources().getColor(R.color.blue_paint);
            final int green = getResources().getColor(R.color.green_paint);
            final int yellow = getResources().getColor(R.color.yellow_paint);
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    case R.id.doodle_red:
                        doodler.setPaintColor(red);
                        break;
                    case R.id.doodle_yellow:
                        doodler.setPaintColor(yellow);
                        break;
                    case R.id.doodle_green:
                        doodler.setPaintColor(green);
                        break;
                    case R.id.doodle_blue:
                        doodler.setPaintColor(blue);
                        break;
                }
            }
        });



        // Posted to the view's queue, so red is checked after onCreate returns; the listener above
        // then sets red as the starting paint colour.
        colorPalette.post(new Runnable() {
            @Override
            public void run() {
                colorPalette.check(R.id.doodle_red);
            }
        });

        /**
         * Initialize the actionbar in ICS if necessary.
         */
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            initActionbarICS();
        }

        mLoadingDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.LOADING))
                .setCancelable(true)
                .setOnCancelListener(this).create();

        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initActionbarICS() {
        if (getActionBar()!=null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        outState.putString(ARG_BACKGROUND_IMAGE, originalImage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The menu resource depends on which mode is showing; refresher rebuilds the menu after
        // each mode change, so this choice flips with it.
        int menuResID = (smudgeView.getVisibility() == View.VISIBLE) ? R.menu.doodle_smudge_enabled : R.menu.doodle;

        inflater.inflate(menuResID, menu);

        MenuItem item = menu.findItem(R.id.doodle_done);

        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        item = menu.findItem(R.id.doodle_smudge_disabled);

        if (item != null) {
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            // Custom views don't work until ICS
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                item.setVisible(false);
        }

        item = menu.findItem(R.id.doodle_smudge_enabled);

        if (item != null) {
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            // Custom views don't work until ICS
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                item.setVisible(false);
        }

        // Undo is shown only when the visible mode has something to undo: at least one doodle path
        // in drawing mode, or history.canUndo() in smudge mode.
        item = menu.findItem(R.id.doodle_reverse);


        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
            if (smudgeView.getVisibility() != View.VISIBLE) {
                if (doodler.getPathCount() > 0) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            } else {
                SmudgeHistory history = smudgeView.getHistory();

                item.setVisible(history.canUndo());

            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu run again, which refreshes item visibility.
     */
    public void refresher() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // This case has no break, so after finish() it runs the default case and the return
            // value comes from the superclass.
            case android.R.id.home:
                finish();
            default:
                handled = super.onOptionsItemSelected(item);
                break;
            // Entering smudge mode: the history is cleared and the smudge view gets the current
            // cropped drawing, then it is shown in place of the palette.
            case R.id.doodle_smudge_disabled:
                smudgeView.getHistory().reset();
                smudgeView.setImage(getDrawing());
                smudgeView.setVisibility(View.VISIBLE);
                colorPalette.setVisibility(View.INVISIBLE);
                Toast.makeText(this, R.string.SMUDGE_TOAST, Toast.LENGTH_LONG).show();
                refresher();
                break;
            // Undoes one step in whichever view is visible, then refreshes so the undo item's
            // visibility matches what is left.
            case R.id.doodle_reverse:
                if (smudgeView.getVisibility() == View.VISIBLE) {
                    SmudgeHistory history = smudgeView.getHistory();
                    if (history != null && history.canUndo()) {
                        history.undo();
                    }
                } else {
                    if (doodler != null) {
                        doodler.undoOneDraw();
                    }
                }
                refresher();
                break;
            case R.id.doodle_done:
                // Use the drawing cache
                File save = saveDrawing();

                if (save != null) {
                    finishWithFile(save);
                }
                break;
            // Leaving smudge mode: the bake result reaches bitmapBaked with the flag set, which
            // switches back to drawing.
            case R.id.doodle_smudge_enabled:
                if (!bakingToDoodle) {
                    bakingToDoodle = true;
                    smudgeView.bakeImage();
                }
                break;
        }

        return handled;
    }

    /**
     * Returns RESULT_OK with the temporary file's absolute path under RETURN_BITMAP and the
     * original source under RETURN_PATH.
     */
    private void finishWithFile(File save) {
        Intent result = new Intent();
        LOGV("Saved new file to %s, original is %s", save.getAbsolutePath(), originalImage);
        result.putExtra(RETURN_BITMAP, save.getAbsolutePath());
        result.putExtra(RETURN_PATH, originalImage);
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * Snapshots the doodle view through its drawing cache and takes a mutable copy, because the
     * cache is destroyed right after. It then centre-crops to bitmapRatio. For a 1080x1920 canvas
     * (ratio 0.5625) and a 2.0 background, the width stays 1080, the height becomes 540 and the
     * crop starts at y 690. For a 0.5 background the width becomes 960 and the crop starts at x
     * 60. Returns null when there is no cache.
     */
    Bitmap getDrawing() {
        doodler.setDrawingCacheEnabled(true);
        Bitmap drawingCache = doodler.getDrawingCache();
        Bitmap retval = null;
        if (drawingCache != null) {
            retval = drawingCache.copy(drawingCache.getConfig(), true);
        }
        doodler.destroyDrawingCache();

        if (retval != null) {
            int currentWidth = retval.getWidth();
            int currentHeight = retval.getHeight();
            double canvasWidth = currentWidth;
            double canvasHeight = currentHeight;
            double canvasRatio = canvasWidth / canvasHeight;

            // Crop the canvas to the aspect ratio of the background image
            if (!(bitmapRatio < 0)) {
                int newWidth = (bitmapRatio > canvasRatio)?
                        (int)(canvasWidth):
                        (int)(bitmapRatio*canvasHeight);

                int newHeight = (bitmapRatio > canvasRatio)?
                        (int)(canvasWidth/bitmapRatio):
                        (int)(canvasHeight);

                retval = Bitmap.createBitmap(retval,((currentWidth - newWidth) / 2),
                        ((currentHeight - newHeight) / 2), newWidth, newHeight);
            }
        }

        return retval;
    }

    /**
     * In drawing mode this returns the saved file, or null if there was no drawing or no temporary
     * file. In smudge mode it always returns null and leaves the result to bitmapBaked.
     */
    File saveDrawing() {
        File save = null;
        if (smudgeView.getVisibility() != View.VISIBLE) {
            Bitmap b = getDrawing();
            save = saveDrawing(b);
        } else {
            // Clearing the flag makes bitmapBaked save and finish. If a toggle bake is already
            // running, its result is saved as well.
            bakingToDoodle = false;
            smudgeView.bakeImage();
        }
        return save;
    }

    @SneakyThrows
    private File saveDrawing(Bitmap b) {
        File save = null;
        if (b != null) {
            save = getSmugApplication().getFileCache().createTempFile(".jpg");

            if (save != null) {
                OutputStream os = null;
                try {
                    os = new BufferedOutputStream(new FileOutputStream(save));
                    b.compress(Bitmap.CompressFormat.JPEG, 100, os);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    b.recycle();
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return save;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        if (doodler != null) {
            doodler.onBitmapLoaded(bitmap, loadedFrom);
        }

        // Recorded after forwarding the bitmap, so a later getDrawing crops to this image's
        // proportions. For an 800x400 image the ratio is 2.0.
        bitmapRatio = (double)bitmap.getWidth() / (double)bitmap.getHeight();
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        if (doodler != null) {
            doodler.onBitmapFailed(drawable);
        }
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        if (doodler != null) {
            doodler.onPrepareLoad(drawable);
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        mLoadingDialog.dismiss();
        finish();
    }

    @Override
    public void bitmapBaked(Bitmap bitmap) {
        if (bakingToDoodle) {
            bakedImage = bitmap;
            handler.post(switchToDoodleRunnable);

        } else {
            File f = saveDrawing(bitmap);
            if (f != null) {
                finishWithFile(f);
            }
        }
    }
}
