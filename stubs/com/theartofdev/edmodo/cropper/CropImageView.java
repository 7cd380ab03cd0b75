// Stand-in for the image cropper view, which the package registry does not serve: own small code with
// only what CreateThumbnail and create_thumbnail.xml use. It really loads the picture from a file:// or
// content:// URI, rotates it, shows it fitted with a square crop window the user drags (inside to move,
// near the bottom-right corner to resize) and crops the window's part of the picture.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

public class CropImageView extends View {

    private static final int MAX_SIZE = 2048;

    private Bitmap bitmap;
    // crop window in bitmap pixels
    private final RectF window = new RectF();
    private final Paint paint = new Paint();
    private float lastX, lastY;
    private boolean resizing;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the picture (scaled down to at most 2048 px a side) and puts the largest centred square
     * crop window on it. A picture that cannot be read leaves the view empty.
     */
    public void setImageUriAsync(Uri uri) {
        // Decodes on the calling thread before returning. The library loads in the background and
        // reports the result through a listener.
        bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream stream = getContext().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > MAX_SIZE || options.outHeight / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            stream = getContext().getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetWindow();
        invalidate();
    }

    /**
     * Turns the picture clockwise by the given degrees and resets the crop window.
     */
    public void rotateImage(int degrees) {
        if (bitmap == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        resetWindow();
        invalidate();
    }

    /**
     * The part of the picture inside the crop window, scaled to reqWidth x reqHeight; null when no
     * picture is loaded.
     */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        if (bitmap == null) return null;
        Rect area = new Rect();
        window.round(area);
        Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
        return Bitmap.createScaledBitmap(cropped, reqWidth, reqHeight, true);
    }

    private void resetWindow() {
        if (bitmap == null) return;
        float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        window.set((bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2,
                (bitmap.getWidth() + side) / 2, (bitmap.getHeight() + side) / 2);
    }

    // bitmap pixels per view pixel of the fitted, centred picture
    private float scale() {
        return Math.max((float) bitmap.getWidth() / getWidth(), (float) bitmap.getHeight() / getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = scale();
        float left = (getWidth() - bitmap.getWidth() / scale) / 2;
        float top = (getHeight() - bitmap.getHeight() / scale) / 2;
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + bitmap.getWidth() / scale,
                top + bitmap.getHeight() / scale), null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left + window.left / scale, top + window.top / scale,
                left + window.right / scale, top + window.bottom / scale, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return false;
        float scale = scale();
        float x = event.getX() * scale;
        float y = event.getY() * scale;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float left = (getWidth() * scale - bitmap.getWidth()) / 2;
                float top = (getHeight() * scale - bitmap.getHeight()) / 2;
                float corner = window.width() / 4;
                resizing = x - left > window.right - corner && y - top > window.bottom - corner;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                float dy = y - lastY;
                if (resizing) {
                    float side = Math.max(window.width() + Math.max(dx, dy), 50);
                    side = Math.min(side, Math.min(bitmap.getWidth() - window.left, bitmap.getHeight() - window.top));
                    window.right = window.left + side;
                    window.bottom = window.top + side;
                } else {
                    dx = Math.max(-window.left, Math.min(dx, bitmap.getWidth() - window.right));
                    dy = Math.max(-window.top, Math.min(dy, bitmap.getHeight() - window.bottom));
                    window.offset(dx, dy);
                }
                invalidate();
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
