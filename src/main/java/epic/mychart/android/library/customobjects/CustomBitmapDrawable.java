/*
 * Drawable that paints a bitmap through a clamped BitmapShader onto a rounded rectangle; draw
 * rebuilds the shader's matrix from the current bounds each time, so resizing needs no extra call.
 * Nothing is drawn until setBitmap has been called.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to fill its bounds, clipped to a rounded rectangle whose corners are the
 * given height and width.
 */
public class CustomBitmapDrawable extends Drawable {
    private final float mCornerHeight;
    private final float mCornerWidth;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap;

    /**
     * heightPX and widthPX are the vertical and horizontal corner radii in pixels.
     */
    public CustomBitmapDrawable(Context context, int heightPX, int widthPX) {
        mCornerHeight = heightPX;
        mCornerWidth = widthPX;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        RectF bounds = new RectF(getBounds());
        Matrix matrix = new Matrix();
        // FILL stretches each axis on its own, so aspect ratio is not kept: a 100x50 bitmap in
        // 200x200 bounds scales x by 2 and y by 4.
        matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), bounds, Matrix.ScaleToFit.FILL);
        mPaint.getShader().setLocalMatrix(matrix);
        // drawRoundRect takes the x radius before the y radius, hence width before height.
        canvas.drawRoundRect(bounds, mCornerWidth, mCornerHeight, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
