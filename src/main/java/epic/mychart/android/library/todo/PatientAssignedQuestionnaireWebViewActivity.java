/*
 * Opens the "questionnaire" web page through showWebPage with three parameters copied from the
 * extras that makeIntent sets. The extra keys and the parameter names are the same literal
 * strings, so renaming one side means renaming both.
 */
package epic.mychart.android.library.todo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.Arrays;

import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * A questionnaire assigned to the patient, on the portal's questionnaire page.
 */
public class PatientAssignedQuestionnaireWebViewActivity extends MyChartActivity {
    public static Intent makeIntent(Context context, String eventId, String questionnaireId, String csn) {
        return new Intent(context, PatientAssignedQuestionnaireWebViewActivity.class)
                .putExtra("eventId", eventId).putExtra("questionnaireId", questionnaireId).putExtra("csn", csn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An extra that was never set is read as null by getStringExtra and passed on as that
        // parameter's value.
        showWebPage(savedInstanceState, "questionnaire", Arrays.asList(
                new Parameter("eventId", getIntent().getStringExtra("eventId")),
                new Parameter("questionnaireId", getIntent().getStringExtra("questionnaireId")),
                new Parameter("csn", getIntent().getStringExtra("csn"))));
    }
}
