/*
 * Builds a vertical LinearLayout in code with one TextView per non-empty provider field, and hands
 * it out through getView for the caller to attach.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.sharedmodel.Provider;

/**
 * A provider card: name, specialty, address and phone, and whether new patients are taken.
 */
public class ProviderView {
    private final LinearLayout mView;

    public ProviderView(Context context, Provider provider, boolean showSchedule, boolean showMessage) {
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.VERTICAL);
        addLine(context, provider.getName());
        addLine(context, provider.getSpecialty());
        addLine(context, provider.getAddress());
        addLine(context, provider.getPhoneNumber());
        // The not-accepting text is added only for providers who do not take new patients, and
        // like every line it is left out when null or empty.
        if (!provider.acceptsNewPatients()) {
            addLine(context, provider.getNotAcceptingNewPatientsText());
        }
    }

    private void addLine(Context context, String text) {
        // Skipping blank values keeps empty rows off the card, e.g. a provider with no phone gets
        // three lines instead of four.
        if (text == null || text.isEmpty()) {
            return;
        }
        TextView line = new TextView(context);
        line.setText(text);
        mView.addView(line);
    }

    public View getView() {
        return mView;
    }
}
