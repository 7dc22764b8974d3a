package epic.mychart.android.library.trackmyhealth;

/**
 * A flowsheet row together with its readings, as kept by {@link ReadingsStore}.
 */
public class FlowsheetRowWithReadings {
}
