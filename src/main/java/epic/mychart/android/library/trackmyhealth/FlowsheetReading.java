/*
 * Carries one reading. The identity fields (data type, time, origin, aggregate flag, source) are
 * final, while value, value type, unit and location can be changed through setters. The numeric
 * constructor stores the number as text; a text value needs setValueType(STRING), since nothing
 * else here changes the type.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * One reading of a flowsheet row taken from an external source.
 */
public class FlowsheetReading {
    private final int dataType;
    private final long timeMillis;
    private String value;
    /**
     * Every reading starts as NUMERIC, whichever constructor built it.
     */
    private FlowsheetRowValueType valueType = FlowsheetRowValueType.NUMERIC;
    private FlowsheetReadingUnit unit;
    private String location;
    private final String origin;
    private final boolean isAggregate;
    private final FlowsheetReadingExternalSource source;

    public FlowsheetReading(int dataType, long timeMillis, Double value, FlowsheetReadingUnit unit, String origin, String location,
                            boolean isAggregate, FlowsheetReadingExternalSource source) {
        this(dataType, timeMillis, origin, isAggregate, source);
        this.location = location;
        // String.valueOf keeps the Double's text form, e.g. 98.6 becomes "98.6" and 72.0 becomes
        // "72.0".
        this.value = String.valueOf(value);
        this.unit = unit;
    }

    /**
     * This constructor leaves value, unit and location null, to be filled later through the
     * setters.
     */
    public FlowsheetReading(int dataType, long timeMillis, String origin, boolean isAggregate, FlowsheetReadingExternalSource source) {
        this.dataType = dataType;
        this.timeMillis = timeMillis;
        this.origin = origin;
        this.isAggregate = isAggregate;
        this.source = source;
    }

    public int getDataType() {
        return dataType;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FlowsheetRowValueType getValueType() {
        return valueType;
    }

    public void setValueType(FlowsheetRowValueType valueType) {
        this.valueType = valueType;
    }

    public FlowsheetReadingUnit getUnit() {
        return unit;
    }

    public void setUnit(FlowsheetReadingUnit unit) {
        this.unit = unit;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOrigin() {
        return origin;
    }

    public boolean isAggregate() {
        return isAggregate;
    }

    public FlowsheetReadingExternalSource getSource() {
        return source;
    }
}
