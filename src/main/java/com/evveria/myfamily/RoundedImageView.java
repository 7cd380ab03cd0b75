/*
 * Clips every frame of the image to the largest circle centred in the view, then lets ImageView
 * draw inside that clip.
 */
package com.evveria.myfamily;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its picture clipped to a circle, used for the contact thumbnails in lists.
 */
public class RoundedImageView extends ImageView {

    /**
     * The one Path is reused, so drawing a frame allocates nothing.
     */
    private final Path clipPath = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on each draw because the view's size may have changed. The radius is
        // half the shorter side, so a 100x60 view clips to a circle of radius 30 centred at (50,
        // 30).
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // The clip has to be set before super.onDraw, or the picture would be drawn unclipped.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
