package epic.mychart.android.library.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.color.ColorUtil;

/**
 * Colors from resources (the core ColorUtil, for callers in this library).
 */
public final class ColorHelper {
    private ColorHelper() {
    }

    public static int getColor(Context context, int colorRes) {
        return ColorUtil.INSTANCE.getColor(context, colorRes);
    }
}
