/*
 * Keys naming each preference row. The preference classes switch on them, and a key a class does
 * not handle gets its empty or false default.
 */
package epic.mychart.android.library.preferences

enum class MyChartPreference {
    EnableScreenShots,
    About,
    EnableCustomServer,
    CustomServerAddress,
    CustomLocale,
    ToolTips,
    AllowAllLocales,
    EnableSearch,
    EnableHealthDataDebugSwitch,
    EnableHealthConnectSwitch,
    EnableWebViewCache,
    ClearWebViewCache,
    ClearRamWebViewCache,
    ClearDiscWebViewCache,
    InternalPhonebook,
    EnableSiteWideThemeOverrides,
    OpenSiteWideThemeEditor,
    AppReviewMode
}
