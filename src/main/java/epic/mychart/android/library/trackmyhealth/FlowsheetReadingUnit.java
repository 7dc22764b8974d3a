/*
 * Each constant carries the server's short code, which getCode returns. fromName accepts either
 * that code or the constant name.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * Units a reading can be sent in. The code is the unit name the server uses for a row.
 */
public enum FlowsheetReadingUnit {
    MillimolesPerLiter("mmol/L"),
    MilligramsPerDeciliter("mg/dL"),
    DegreesFahrenheit("F"),
    DegreesCelsius("C"),
    FluidOunces("fl oz"),
    Milliliters("mL"),
    Liters("L"),
    Mile("mi"),
    Inch("in"),
    Foot("ft"),
    Meter("m"),
    Kilometer("km"),
    CountPerMinute("/min"),
    MillimetersOfMercury("mmHg"),
    Ounce("oz"),
    Pound("lb"),
    Microgram("mcg"),
    Milligram("mg"),
    Gram("g"),
    Kilogram("kg"),
    Calories("cal"),
    Kilocalories("kcal"),
    Joules("J"),
    Kilojoules("kJ");

    private final String code;

    FlowsheetReadingUnit(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the unit with the given code or constant name (case-insensitive), or null
     */
    public static FlowsheetReadingUnit fromName(String name) {
        for (FlowsheetReadingUnit unit : values()) {
            // Both forms match without regard to case, e.g. "KG", "kg" and "kilogram" all give
            // Kilogram. A null name matches nothing and returns null, and the first match in
            // declaration order wins.
            if (unit.code.equalsIgnoreCase(name) || unit.name().equalsIgnoreCase(name)) {
                return unit;
            }
        }
        return null;
    }
}
