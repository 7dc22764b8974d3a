/*
 * A single-screen activity. On first creation it reads the workflow string from its launch intent,
 * turns it into a SourceWorkflow, and puts a HealthLinksFragment for that workflow in the content
 * view. After a recreation, the fragment manager restores the fragment it already had, so the
 * intent is not read again. The dataChanged flag is set from outside through setDataChanged.
 */
package epic.mychart.android.library.healthlinks;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts {@link HealthLinksFragment}. The workflow comes from the "sourceWorkflow" extra, as in the
 * Health Links deep link.
 */
public class HealthLinksActivity extends AppCompatActivity {

    /**
     * Why the screen was opened.
     */
    public enum SourceWorkflow {
        /**
         * The lowercase values are the strings accepted in the "sourceWorkflow" extra, alongside
         * the constant names.
         */
        OTHER("other"),
        HEALTH_CONNECT_ONBOARDING("healthconnectonboarding"),
        JOB_SCHEDULER_DISCONNECT("jobschedulerdisconnect"),
        NEW_PERMISSIONS_REQUIRED("newpermissionsrequired");

        private final String value;

        SourceWorkflow(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * @return the workflow with the given value or name, or OTHER
         */
        public static SourceWorkflow getEnum(String value) {
            // Either the value or the constant name matches, ignoring case:
            // "NewPermissionsRequired" and "NEW_PERMISSIONS_REQUIRED" both give
            // NEW_PERMISSIONS_REQUIRED. A null or unknown string matches nothing and falls through
            // to OTHER.
            for (SourceWorkflow workflow : values()) {
                if (workflow.value.equalsIgnoreCase(value) || workflow.name().equalsIgnoreCase(value)) {
                    return workflow;
                }
            }
            return OTHER;
        }
    }

    public static final String EXTRA_SOURCE_WORKFLOW = "sourceWorkflow";

    /**
     * Whether links or readings changed on this screen; the fragment puts the details in the result.
     */
    private boolean dataChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means a restored fragment already exists; replacing it would throw away
        // its state.
        if (savedInstanceState == null) {
            SourceWorkflow workflow = SourceWorkflow.getEnum(getIntent().getStringExtra(EXTRA_SOURCE_WORKFLOW));
            // commitNow attaches the fragment before onCreate returns, instead of at some later
            // point in the frame.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, HealthLinksFragment.newInstance(workflow))
                    .commitNow();
        }
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
