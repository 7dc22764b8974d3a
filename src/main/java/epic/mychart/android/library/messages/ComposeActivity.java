/*
 * Opens the messages web page inside this activity; makeIntent builds a plain explicit intent with
 * no extras.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;

import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * Writing a message, on the portal's messages page.
 */
public class ComposeActivity extends MyChartActivity {
    public static Intent makeIntent(Context context, IMessagingComponentAPI.IMessageProvider provider) {
        return new Intent(context, ComposeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, as an activity requires, and savedInstanceState is passed on
        // to showWebPage.
        super.onCreate(savedInstanceState);
        showWebPage(savedInstanceState, "messages", null);
    }
}
