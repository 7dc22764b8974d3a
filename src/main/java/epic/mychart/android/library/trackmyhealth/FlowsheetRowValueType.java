/*
 * Two-value enum. FlowsheetReading starts every reading as NUMERIC.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * How a reading's value is sent: a number, or text such as a blood pressure "120/80".
 */
public enum FlowsheetRowValueType {
    NUMERIC,
    STRING
}
