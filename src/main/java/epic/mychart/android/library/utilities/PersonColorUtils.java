package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.ui.MyChartTextView;

/**
 * Colors of people and screens, and the section headers of settings lists.
 */
public final class PersonColorUtils {
    private static final int[] ACCOUNT_COLORS = {0xFF1E5AA8, 0xFF2E8B57, 0xFFB8860B, 0xFF8B3A62, 0xFF5F4B8B, 0xFF00838F};

    private PersonColorUtils() {
    }

    /** A color for the account, the same one every time for the same account id. */
    public static int getAccountColor(Context context, String accountId) {
        int hash = accountId == null ? 0 : accountId.hashCode();
        return ACCOUNT_COLORS[Math.floorMod(hash, ACCOUNT_COLORS.length)];
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static MyChartTextView addSectionHeader(LayoutInflater inflater, ViewGroup container, int stringRes) {
        return insertSectionHeader(inflater, container, stringRes, container.getChildCount());
    }

    public static MyChartTextView insertSectionHeader(LayoutInflater inflater, ViewGroup container, int stringRes, int position) {
        Context context = inflater.getContext();
        MyChartTextView header = new MyChartTextView(context);
        header.setText(stringRes);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(Color.DKGRAY);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding / 2);
        container.addView(header, position);
        return header;
    }
}
