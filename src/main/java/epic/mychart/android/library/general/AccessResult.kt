/*
 * Outcomes of an access check: one allowed value and five reasons for refusal.
 */
package epic.mychart.android.library.general

/**
 * Result of checking whether a person may open a feature.
 */
enum class AccessResult {
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    UNSUPPORTED_FEATURE,
    FEATURE_SETTING_DISABLED,
    MISSING_APP_PERMISSION
}
