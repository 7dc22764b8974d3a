/*
 * Builds, in code, a horizontal row of an icon view and a label, and repaints its background and
 * text color whenever a drawing input changes. The setters for priority, tone, tone color and
 * corners each store their value and call updateAppearance, which rebuilds everything from the
 * current fields, so these setters may be called in any order. The icon is handled apart: setIcon,
 * setImage and setIconColorOverride touch only the icon view.
 */
package com.brivitra.patientengagement.core.ui.buttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;

/**
 * The app's button: an optional icon and a text, drawn according to its type, priority and tone.
 */
public class CoreButton extends LinearLayout {

    public enum ButtonType {
        STANDARD
    }

    private final ImageView iconView;
    private final TextView textView;
    private ButtonType type = ButtonType.STANDARD;
    private ButtonPriority priority = ButtonPriority.PRIMARY;
    private ButtonTone tone = ButtonTone.NEUTRAL;
    /**
     * Null means the tone's own color is drawn; once this is set, it takes precedence over any
     * later setTone.
     */
    private Integer toneColorOverride;
    /**
     * Null means the default 4dp radius on every corner.
     */
    private float[] cornerRadiiOverride;

    public CoreButton(@NonNull Context context) {
        this(context, null);
    }

    public CoreButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        // At density 2.0, dpToPx(8) is 16 px, which gives 32 px of padding left and right and 16
        // px top and bottom.
        int padding = dpToPx(8);
        setPadding(padding * 2, padding, padding * 2, padding);
        iconView = new ImageView(context);
        // Hidden, and taking no space, until setIcon receives a drawable.
        iconView.setVisibility(GONE);
        addView(iconView, new LayoutParams(dpToPx(24), dpToPx(24)));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        updateAppearance();
        // The text given in a layout (android:text).
        android.content.res.TypedArray values = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        // When there are no attributes the array holds no value and the label stays empty. This
        // text goes straight to the label, so unlike setText it sets no content description.
        textView.setText(values.getText(0));
        values.recycle();
    }

    public ButtonType getType() {
        return type;
    }

    public void setType(ButtonType type) {
        this.type = type;
        updateAppearance();
    }

    public ButtonPriority getPriority() {
        return priority;
    }

    public void setPriority(ButtonPriority priority) {
        this.priority = priority;
        updateAppearance();
    }

    public ButtonTone getTone() {
        return tone;
    }

    public void setTone(ButtonTone tone) {
        this.tone = tone;
        updateAppearance();
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(@StringRes int resId) {
        // Uses getText rather than getString, so styled text in the resource keeps its spans.
        setText(getContext().getText(resId));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        // Mirrors the label into the content description, so screen readers announce it even when
        // setTextViewVisibility hides the label.
        setContentDescription(text);
    }

    public void setIcon(@Nullable Drawable icon) {
        iconView.setImageDrawable(icon);
        // GONE rather than INVISIBLE, so a button without an icon centers its text with no gap
        // beside it.
        iconView.setVisibility(icon != null ? VISIBLE : GONE);
    }

    @Nullable
    public Drawable getIcon() {
        return iconView.getDrawable();
    }

    /**
     * Shows the image of the source as the icon. Local images show at once, others once loaded.
     *
     * @param tintIcon Whether the icon takes the icon colour override
     */
    public void setImage(IImageDataSource source, boolean tintIcon, @Nullable IImageLoaderListener listener) {
        if (!tintIcon) {
            // Clears a tint left by setIconColorOverride; when tintIcon is true, whatever tint is
            // already set stays.
            iconView.clearColorFilter();
        }
        // Local images are set at once and the listener is not called; other sources load
        // asynchronously.
        if (source instanceof LocalImageDataSource) {
            setIcon(((LocalImageDataSource) source).get());
            return;
        }
        ImageLoader.loadImage(getContext(), source, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(android.graphics.drawable.BitmapDrawable bitmap, IImageDataSource imageDataSource) {
                setIcon(bitmap);
                if (listener != null) {
                    listener.onImageLoaded(bitmap, imageDataSource);
                }
            }

            @Override
            public void onImageLoadFailed(IImageDataSource imageDataSource) {
                // On failure the current icon is left as it is, and only the listener hears of it.
                if (listener != null) {
                    listener.onImageLoadFailed(imageDataSource);
                }
            }
        });
    }

    /** The colour that replaces the tone's colour, or null when the tone's colour is used. */
    @Nullable
    public Integer getToneColorOverride() {
        return toneColorOverride;
    }

    public void setToneColorOverride(int color) {
        toneColorOverride = color;
        updateAppearance();
    }

    /** Colours the button with the theme's link colour (the colour of its tone in that theme). */
    public void setThemeOverride(com.brivitra.patientengagement.core.session.IPETheme theme) {
        // Goes through setToneColorOverride, so the new color is painted at once.
        setToneColorOverride(theme.getBrandedColor(getContext(), com.brivitra.patientengagement.core.session.IPETheme.BrandedColor.LINK_COLOR));
    }

    public void setIconColorOverride(int color) {
        // Tints only the icon; setImage with tintIcon false removes the tint through
        // clearColorFilter.
        iconView.setColorFilter(color);
    }

    /** Eight radii (x/y per corner, clockwise from top left) that replace the rounded corners. */
    public void setCornerRadiiOverride(float[] radii) {
        cornerRadiiOverride = radii;
        updateAppearance();
    }

    public void setTextViewVisibility(int visibility) {
        // Affects only the label: the content description set by setText stays, so a button with a
        // hidden label is still announced.
        textView.setVisibility(visibility);
    }

    /**
     * A new drawable is built on every call, so no state from an earlier priority, such as a
     * SECONDARY outline, carries over.
     */
    private void updateAppearance() {
        int toneColor = toneColorOverride != null ? toneColorOverride : tone.getColor();
        GradientDrawable background = new GradientDrawable();
        if (cornerRadiiOverride != null) {
            background.setCornerRadii(cornerRadiiOverride);
        } else {
            background.setCornerRadius(dpToPx(4));
        }
        switch (priority) {
            case PRIMARY:
                background.setColor(toneColor);
                textView.setTextColor(Color.WHITE);
                break;
            // SECONDARY gets a transparent fill and a 1dp outline in the tone color, so the label
            // and the outline match.
            case SECONDARY:
                background.setColor(Color.TRANSPARENT);
                background.setStroke(dpToPx(1), toneColor);
                textView.setTextColor(toneColor);
                break;
            default:
                background.setColor(Color.TRANSPARENT);
                textView.setTextColor(toneColor);
                break;
        }
        setBackground(background);
    }

    private int dpToPx(int dp) {
        // applyDimension gives a float that the cast truncates toward zero; at density 1.5,
        // dpToPx(1) gives 1 px, not 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
