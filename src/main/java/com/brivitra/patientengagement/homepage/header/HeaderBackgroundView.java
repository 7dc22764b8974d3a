/*
 * Paints the header backdrop in onDraw. It fills a rectangle in the header colour up to the
 * collapse height. Below the gradient centre it draws a vertical gradient from clear to a
 * lightened version of that colour, scaled by the gradient alpha. Each setter stores its value and
 * redraws. setHeaderHeight resizes the view instead, either at once or animated over 200 ms.
 */
package com.brivitra.patientengagement.homepage.header;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.homepage.R;

/**
 * The coloured background of the header. It fills the collapsed height with the header colour and
 * fades into the page below the welcome label with a gradient.
 */
public class HeaderBackgroundView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means unset, and the fill then covers the whole view height.
     */
    private int collapseHeight = -1;
    /**
     * Starts at 0, which keeps the gradient off until a centre inside the filled height is set.
     */
    private int gradientCenter;
    private float gradientAlpha = 1f;

    public HeaderBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.wp_hmp_header_background));
    }

    public void setHeaderColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setGradientLocationCenter(int center) {
        gradientCenter = center;
        invalidate();
    }

    public void setCollapseHeight(int height) {
        collapseHeight = height;
        invalidate();
    }

    public void setGradientAlpha(float alpha) {
        // Clamped to the range 0 to 1. For example, 1.5 becomes 1 and -0.2 becomes 0.
        gradientAlpha = Math.max(0f, Math.min(1f, alpha));
        invalidate();
    }

    public void setHeaderHeight(int height, boolean applySmooth) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        // Before the view has layout params, for example before it is added to a parent, the call
        // does nothing.
        if (params == null) {
            return;
        }
        // A height of 0, or the negative WRAP_CONTENT and MATCH_PARENT constants, gives no pixel
        // value to animate from, so the new height is set at once.
        if (!applySmooth || params.height <= 0) {
            params.height = height;
            setLayoutParams(params);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(params.height, height);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            // Each frame writes the animated value into the same params object and applies it,
            // which relayouts the view.
            params.height = (int) a.getAnimatedValue();
            setLayoutParams(params);
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a collapse height of 300 in a 500 pixel view fills 300 pixels, while an
        // unset height of -1 fills all 500.
        int height = collapseHeight >= 0 ? Math.min(collapseHeight, getHeight()) : getHeight();
        canvas.drawRect(0, 0, getWidth(), height, fillPaint);
        // The gradient is drawn only when it is visible and its centre lies strictly inside the
        // filled height.
        if (gradientAlpha > 0 && gradientCenter > 0 && gradientCenter < height) {
            int color = fillPaint.getColor();
            // For example, alpha 0.5 gives 128, since 127.5 rounds up.
            int alpha = Math.round(gradientAlpha * 255);
            // Each channel is moved halfway to white as c / 2 + 127. For example, 0 gives 127 and
            // 255 gives 254. A new shader is built on every draw.
            gradientPaint.setShader(new LinearGradient(0, gradientCenter, 0, height,
                    Color.argb(0, 255, 255, 255), Color.argb(alpha, Color.red(color) / 2 + 127, Color.green(color) / 2 + 127, Color.blue(color) / 2 + 127),
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, gradientCenter, getWidth(), height, gradientPaint);
        }
    }
}
