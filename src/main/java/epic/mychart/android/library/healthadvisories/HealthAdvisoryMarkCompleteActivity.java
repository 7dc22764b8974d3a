/*
 * Opens the health advisories web page with the topic id and a markcomplete action. makeIntent
 * packs the extras that onCreate reads back.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.Arrays;

import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * Marks a health reminder done, on the portal's health advisories page.
 */
public class HealthAdvisoryMarkCompleteActivity extends MyChartActivity {
    /**
     * Holds the extra names by position: makeIntent and onCreate index this array, so reordering
     * it changes which value lands under which name.
     */
    private static final String[] EXTRAS = {"topicId", "topicName", "dueDate", "status"};

    public static Intent makeIntent(Context context, String topicId, String topicName, String dueDate, String status) {
        return new Intent(context, HealthAdvisoryMarkCompleteActivity.class)
                .putExtra(EXTRAS[0], topicId).putExtra(EXTRAS[1], topicName)
                .putExtra(EXTRAS[2], dueDate).putExtra(EXTRAS[3], status);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra gives null for a missing topic id extra, and that null is passed on as
        // the parameter value.
        showWebPage(savedInstanceState, "healthadvisories", Arrays.asList(
                new Parameter(EXTRAS[0], getIntent().getStringExtra(EXTRAS[0])),
                new Parameter("action", "markcomplete")));
    }
}
