/*
 * Maps each health summary tab to a query value; every entry supplies one, though the type is
 * nullable.
 */
package epic.mychart.android.library.healthsummary

/**
 * The tabs of the health summary page, each with the value its "tab" query parameter takes.
 */
enum class HealthSummaryType(private val urlQueryParameter: String?) {
    HealthIssues("healthissues"),
    Allergies("allergies"),
    Immunizations("immunizations");

    fun getURLQueryParameter(): String? = urlQueryParameter
}
