/*
 * Drives the picture through a single Matrix (picture to view) and a zoom factor relative to the
 * fitted size. fitImage resets both whenever the bitmap or the view size changes. Pinches and
 * double taps go through zoomBy, which clamps zoom to the range 1 to MAX_ZOOM. One-finger moves
 * translate the matrix directly. After every change, keepInView shifts the matrix so that a
 * picture smaller than the view is centred and a larger one leaves no gap at an edge.
 */
package com.evveria.myfamily.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that shows the whole picture fitted in the view; two fingers zoom it (up to 4x),
 * a double tap zooms in 2x or back to the fitted size, and one finger moves the zoomed picture.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    /**
     * Changed in place and passed to setImageMatrix again after every change.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Last finger position; each ACTION_MOVE pans by the distance from it.
     */
    private final PointF last = new PointF();
    /**
     * 1 means fitted. zoomBy keeps it between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The matrix set by setImageMatrix is applied only under ScaleType.MATRIX.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles the zoom. At zoom 1 the factor is 2. At any zoom above 1 the
                // factor is 1/zoom: from 2.5 after a pinch, 1/2.5 brings it back to 1.
                zoomBy(zoom > 1f ? 1f / zoom : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    // shows the whole picture centred in the view, at zoom 1
    private void fitImage() {
        Drawable drawable = getDrawable();
        // There is nothing to fit before a drawable is set or before layout; onSizeChanged calls
        // this again once the view has a size.
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        // CENTER scales evenly and centres the picture. A 400x200 picture in a 300x300 view gets
        // scale 0.75, becomes 300x150 and is moved down 75.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The clamp comes first, and the matrix is scaled only by the ratio actually allowed. At
        // zoom 3 a pinch factor of 2 gives newZoom 4 and a scale of 4/3 about the focus point. At
        // zoom 1, a shrinking pinch gives a ratio of 1, so nothing changes.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        keepInView();
    }

    // centres the picture where it is smaller than the view, else keeps its edges on the view's borders
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the picture's own bounds into the view, which gives its current place on screen.
        matrix.mapRect(bounds);
        matrix.postTranslate(offset(bounds.left, bounds.right, getWidth()),
                offset(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift for one axis. A picture no longer than the view is centred: edges 10 and
     * 210 in a size of 300 give (300-10-210)/2 = 40, moving it to 50..250. A longer picture closes
     * a gap at the start (start 20 gives -20) or at the end (end 280 in 300 gives 20), and is not
     * moved when both edges lie outside.
     */
    private static float offset(float start, float end, int size) {
        if (end - start <= size)
            return (size - start - end) / 2;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. isInProgress then keeps one-finger panning off during a
        // pinch.
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInView();
                }
                // last is updated even during a pinch, so panning picks up afterwards without a
                // jump.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen goes on moving the picture
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(remaining), event.getY(remaining));
                break;
        }
        // Returning true keeps the later events of each gesture coming to this view.
        return true;
    }
}
