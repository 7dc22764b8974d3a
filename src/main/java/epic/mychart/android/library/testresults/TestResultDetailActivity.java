/*
 * Opens one result in the "results" web page through showWebPage, passing the lab id from the
 * intent as the id parameter. makeIntent builds the intent and onCreate reads it back. A
 * testResultName extra, when present, becomes the screen title.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.Arrays;

import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * One test result, as the portal's results page shows it.
 */
public class TestResultDetailActivity extends MyChartActivity {
    private static final String EXTRA_PATIENT_INDEX = "patientIndex";
    private static final String EXTRA_LAB_DATE = "labDate";
    private static final String EXTRA_IS_DXR = "isDxr";

    /**
     * The lab id goes under the literal key "id", and onCreate reads it back with the same
     * literal. Changing one without the other passes a null id to the page.
     */
    public static Intent makeIntent(Context context, int patientIndex, String labId, String labDate, boolean isDxr) {
        return new Intent(context, TestResultDetailActivity.class)
                .putExtra(EXTRA_PATIENT_INDEX, patientIndex)
                .putExtra("id", labId)
                .putExtra(EXTRA_LAB_DATE, labDate)
                .putExtra(EXTRA_IS_DXR, isDxr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("testResultName");
        if (title != null) {
            setTitle(title);
        }
        showWebPage(savedInstanceState, "results", Arrays.asList(new Parameter("id", getIntent().getStringExtra("id"))));
    }
}
