/*
 * Shows a softened, tinted snapshot of another view as this view's own background. blur draws the
 * source into a small bitmap, lays the colour over it, and sets the bitmap as a filtered drawable
 * that is stretched back to full size. Each blur first releases the earlier bitmap, so only one
 * snapshot is held at a time. release also clears the background.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * A backdrop that shows a blurred, tinted copy of another view. The copy is drawn at a reduced
 * scale and stretched back with filtering, which softens it; the colour is laid over it.
 */
public class BlurView extends View {
    private Bitmap bitmap;

    public BlurView(Context context) {
        super(context);
    }

    /**
     * @param source The view to show blurred
     * @param radius The blur radius in pixels; the copy is drawn at 1/radius of its size
     * @param color  The colour laid over the blurred copy
     */
    public void blur(View source, float radius, int color) {
        // Drops the old snapshot first, so its bitmap is recycled only after it is no longer the
        // background.
        release();
        // A missing source, or one not yet laid out, gets just the flat colour.
        if (source != null && source.getWidth() > 0 && source.getHeight() > 0) {
            // A radius below 1 counts as 1, so the scale never exceeds 1. For example, radius 8
            // gives a scale of 0.125.
            float scale = 1f / Math.max(1f, radius);
            // For example, a 1080 by 400 source at radius 8 gives a 135 by 50 bitmap. Math.max
            // keeps each side at least 1 pixel.
            int w = Math.max(1, Math.round(source.getWidth() * scale));
            int h = Math.max(1, Math.round(source.getHeight() * scale));
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // With the canvas scaled, the source draws itself in its full-size coordinates into
            // the small bitmap.
            canvas.scale(scale, scale);
            source.draw(canvas);
            // drawColor blends over the snapshot, so a translucent colour tints it and an opaque
            // colour hides it.
            canvas.drawColor(color);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            // Filtering smooths the pixels as the small bitmap is stretched to the view, which
            // produces the blur.
            drawable.setFilterBitmap(true);
            setBackground(drawable);
        } else {
            setBackgroundColor(color);
        }
    }

    /** Frees the blurred copy. */
    public void release() {
        // Clearing the background first means the bitmap is no longer drawn when it is recycled.
        setBackground(null);
        if (bitmap != null) {
            // recycle frees the pixel memory at once. After this the bitmap must not be drawn.
            bitmap.recycle();
            bitmap = null;
        }
    }
}
