/*
 * Static helpers for views: converting dp to pixels, tinting switches and menu items with brand
 * colours, and drawing round avatars. createAvatarBitmap either fills a circle with the photo, or
 * fills it with the colour and draws the letters from initials in the text colour from
 * ColorUtil.resolveColor.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;

public final class UiUtil {
    private UiUtil() {
    }

    /**
     * Scales by the display density: 16 dp on a screen of density 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Tints a switch: the colour when on, grey when off.
     */
    public static void setSwitchTint(SwitchCompat switchView, int color) {
        // A ColorStateList takes the first state set that matches, and the empty set matches every
        // state, so it has to stay last or the checked colours would never show.
        int[][] states = {{android.R.attr.state_checked}, {}};
        switchView.setThumbTintList(new ColorStateList(states, new int[]{color, Color.LTGRAY}));
        // The on track is the colour at alpha 0x80, about half opaque, and the off track is a
        // darker grey than the off thumb.
        switchView.setTrackTintList(new ColorStateList(states, new int[]{ColorUtils.setAlphaComponent(color, 0x80), Color.GRAY}));
    }

    /**
     * Colours the menu's icons and titles with the theme's bar text colour.
     */
    public static void colorMenuItems(Context context, Menu menu, IPETheme theme) {
        if (context == null || menu == null || theme == null) {
            return;
        }
        int color = theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TEXT_COLOR);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // mutate() gives this item its own drawable state, so the tint does not spread to
                // other users of the same icon resource.
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, color);
                item.setIcon(icon);
            }
            if (item.getTitle() != null) {
                SpannableString title = new SpannableString(item.getTitle());
                title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
                item.setTitle(title);
            }
        }
    }

    /**
     * A round avatar: the photo when there is one, else the name's initials on the colour.
     */
    public static Bitmap createAvatarBitmap(Context context, Bitmap photo, int color, String name, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        if (photo != null) {
            BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // The larger ratio makes the photo cover the whole square. For size 100 and a 200x400
            // photo the scale is 0.5, giving 100x200, and with no translation the top of the photo
            // fills the circle.
            float scale = Math.max((float) size / photo.getWidth(), (float) size / photo.getHeight());
            matrix.setScale(scale, scale);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(radius, radius, radius, paint);
            return bitmap;
        }
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius, paint);
        // The initials take whichever of white and black contrasts more with the colour
        paint.setColor(ColorUtil.resolveColor(context, color));
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        String initials = initials(name);
        // Ascent is negative and descent is positive, so subtracting their mean from the centre
        // puts the middle of the text on the middle of the circle.
        float baseline = radius - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(initials, radius, baseline, paint);
        return bitmap;
    }

    /**
     * Takes the upper-cased first code point of at most the first two whitespace-separated words,
     * so "ann lee kim" gives "AL". A null or blank name gives "" and only the coloured circle is
     * drawn.
     */
    private static String initials(String name) {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            for (String part : name.trim().split("\\s+")) {
                if (!part.isEmpty() && initials.length() < 2) {
                    initials.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
                }
            }
        }
        return initials.toString();
    }
}
