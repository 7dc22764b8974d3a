/*
 * Gathers the home page header sizes in one place. Most come from dimension resources through the
 * given context. The top inset comes from window insets that setWindowInsets stores in a static
 * field shared by every caller. Until insets are set, getTopInset returns 0. getSteps splits a
 * width into evenly spaced positions.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowInsets;

/**
 * The sizes of the home page header, from the dimension resources, the display metrics and the
 * window insets.
 */
public final class HeaderDimensions {
    private static DisplayMetrics displayMetrics;
    /**
     * Static, so the last insets passed apply to every caller. Null means no top inset.
     */
    private static WindowInsets windowInsets;

    private HeaderDimensions() {
    }

    /** Step positions across a width. */
    public static final class Steps {
        private final float stepSize;
        private final float[] positions;

        Steps(float stepSize, float[] positions) {
            this.stepSize = stepSize;
            this.positions = positions;
        }

        public float getStepSize() {
            return stepSize;
        }

        public float[] getPositions() {
            return positions;
        }
    }

    public static void setDisplayMetrics(DisplayMetrics metrics) {
        displayMetrics = metrics;
    }

    public static void setWindowInsets(WindowInsets insets) {
        windowInsets = insets;
    }

    public static int getPadding(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    /**
     * The vertical margin, the proxy window offset and the top margin all equal the general margin
     * resource. Changing that one dimension moves all four.
     */
    public static int getVerticalMargin(Context context) {
        return getPadding(context);
    }

    public static int getProxyWindowOffset(Context context) {
        return getPadding(context);
    }

    public static int getTopMargin(Context context) {
        return getPadding(context);
    }

    /** The height of the status bar the header draws under. */
    public static int getTopInset(Context context) {
        // The context is not read. The value depends only on the insets last stored.
        return windowInsets != null ? windowInsets.getSystemWindowInsetTop() : 0;
    }

    /**
     * Tied to the collapsed header height, so changing that dimension also changes the scroll
     * offset.
     */
    public static int getScrollOffset(Context context) {
        return getCollapsedHeight(context);
    }

    /** The full menu opens below the top bar, which stays usable. */
    public static boolean isMenuBelowTopBar() {
        return true;
    }

    public static int getDefaultHeaderHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_default_height);
    }

    public static int getCollapsedHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_collapsed_height);
    }

    public static float getWelcomeTextSize(Context context) {
        return context.getResources().getDimension(R.dimen.wp_header_welcome_text_size);
    }

    /** The header is never smaller than its collapsed height. */
    public static int resolveHeaderHeight(Context context, int height) {
        // Clamps from below only. For example, with a collapsed height of 56 px, a request for 40
        // gives 56 and a request for 200 stays 200.
        return Math.max(height, getCollapsedHeight(context));
    }

    /** count + 1 evenly spaced positions from 0 to width. */
    public static Steps getSteps(Context context, int width, int count) {
        // For example, width 300 and count 3 give a step of 100 and positions 0, 100, 200, 300.
        // Count 0 gives the whole width as the step and the single position 0.
        float stepSize = count > 0 ? width / (float) count : width;
        // A count of -1 gives an empty array. A smaller count gives a negative size, and creating
        // the array throws.
        float[] positions = new float[count + 1];
        for (int i = 0; i <= count; i++) {
            positions[i] = i * stepSize;
        }
        return new Steps(stepSize, positions);
    }
}
