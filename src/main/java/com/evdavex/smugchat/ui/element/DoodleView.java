/*
 * Lets the user draw finger strokes over a background bitmap. A stroke is built in view
 * coordinates while the finger moves. On release it is mapped into bitmap coordinates with the
 * inverse matrix and stored with its own Paint. onDraw maps every stored stroke back through
 * transformMatrix, so strokes stay lined up with the background after it is refit. setParent must
 * be called before the first stroke ends, and the view must have been sized, because ACTION_UP
 * uses both doodleactivity and drawCanvas.
 */
package com.evdavex.smugchat.ui.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evdavex.smugchat.ui.activity.DoodleActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class DoodleView extends View implements Target {
    private Bitmap background;

    private Canvas drawCanvas;

    /**
     * drawPath is the stroke in progress, in view coordinates. redrawPath is scratch space reused
     * by onDraw, so drawing allocates no new Path per frame.
     */
    Path drawPath;
    Path redrawPath;

    /**
     * Finished strokes in bitmap coordinates, oldest first. paintMap gives each stroke its own
     * Paint, so a later colour change does not recolour old strokes.
     */
    final ArrayList<Path> pathList = new ArrayList<Path>();
    final HashMap<Path,Paint> paintMap = new HashMap<Path, Paint>();

    Paint drawPaint;

    Paint canvasPaint;
    DoodleActivity doodleactivity;
    int paintColor = 0xffff0000;
    public static final int DEFAULT_COLOR = 0xffff0000;

    /**
     * transformMatrix maps bitmap coordinates to view coordinates, and negativeTransformMatrix is
     * its inverse. Both are identity until setBackground runs after the view has a size.
     */
    Matrix transformMatrix = new Matrix();
    Matrix negativeTransformMatrix = new Matrix();

    protected void LOGV(String format, Object... args) {
        Log.v(getClass().getSimpleName(), String.format(format, args));
    }

    public DoodleView(Context context, AttributeSet attrs){
        super(context, attrs);
        setupDrawing();
    }

    public void setParent(DoodleActivity activity) {
        doodleactivity = activity;
    }

    public void setupDrawing(){

        drawPath = new Path();
        redrawPath = new Path();
        drawPaint = getNewPaint();

        canvasPaint = new Paint(Paint.DITHER_FLAG);

    }

    /**
     * Each stroke gets a fresh Paint with the current colour: 20 px wide, anti-aliased, with round
     * joins and caps.
     */
    Paint getNewPaint() {
        Paint drawPaint = new Paint();
        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(20);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        return drawPaint;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LOGV("Size Changed from (%d x %d) to (%d x %d)", oldw, oldh, w, h);
        Bitmap drawBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Recomputes the fit matrix now that the canvas size is known. A background set before
        // layout has no matrix until this runs.
        setBackground(background);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (background != null) {
            canvas.drawBitmap(background, transformMatrix, canvasPaint);
        }

        // Reads pathList under its own lock.
        synchronized(pathList) {
            for (Path path : pathList) {
                redrawPath.set(path);
                redrawPath.transform(transformMatrix);
                canvas.drawPath(redrawPath, paintMap.get(path));
            }
        }
        canvas.drawPath(drawPath, drawPaint);
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
     
        float touchX = event.getX();
        float touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(touchX, touchY);
                break;

            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(touchX, touchY);
                break;

            // A fresh Path and Paint are made after storing, so the stored stroke keeps its shape
            // and colour.
            case MotionEvent.ACTION_UP:
                drawCanvas.drawPath(drawPath, drawPaint);
                drawPath.transform(negativeTransformMatrix);
                pathList.add(drawPath);
                paintMap.put(drawPath, drawPaint);
                drawPath = new Path();
                drawPaint = getNewPaint();
                drawPath.reset();
                doodleactivity.refresher();
                break;

            default:
                return false;
        }
        invalidate();
        return true;
    }


    /**
     * Recolours the stroke in progress, and getNewPaint uses the new colour for later strokes.
     * Finished strokes keep their own Paint.
     */
    public void setPaintColor(int newColor){
        paintColor = newColor;
        drawPaint.setColor(paintColor);
        invalidate();
    }

    public void setBackground(Bitmap bmp) {
        if (bmp != null) {
            background = Bitmap.createBitmap(bmp);
            if (drawCanvas != null) {
                int width = drawCanvas.getWidth();
                int height = drawCanvas.getHeight();
                int nw = bmp.getWidth();
                int nh = bmp.getHeight();

                Rect src = new Rect(0, 0, width, height);
                RectF srcf = new RectF(src);

                RectF dstf = new RectF(new Rect(0, 0, nw, nh));

                Matrix fromBmp = new Matrix();
                // CENTER scales evenly to fit inside the view and centres the result. For example,
                // a 2000x1000 bitmap in a 1000x1000 view scales by 0.5 and moves down 250 px.
                fromBmp.setRectToRect(dstf, srcf, Matrix.ScaleToFit.CENTER);

                transformMatrix = fromBmp;
                negativeTransformMatrix = new Matrix();
                transformMatrix.invert(negativeTransformMatrix);
            }
        } else {
            background = null;
        }
        invalidate();
    }

    public int getPathCount() {
        return pathList.size();
    }

    /**
     * Removes only the most recent finished stroke. The stroke in progress is not touched.
     */
    public void undoOneDraw() {
        if (!pathList.isEmpty()) {
            pathList.remove(pathList.size() - 1);
            invalidate();
        }
    }

    public void resetDrawHistory() {
        pathList.clear();
        invalidate();
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Each loaded bitmap replaces the background and refits the matrix.
        setBackground(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {

    }

    @Override
    public void onPrepareLoad(Drawable drawable) {

    }
}
