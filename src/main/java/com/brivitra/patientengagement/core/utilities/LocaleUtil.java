/*
 * Reads the layout direction from the context's configuration; a null context counts as left to
 * right.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.View;

public final class LocaleUtil {
    private LocaleUtil() {
    }

    public static boolean isRightToLeft(Context context) {
        return context != null && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
