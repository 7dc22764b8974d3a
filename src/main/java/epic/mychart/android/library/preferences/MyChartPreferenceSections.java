/*
 * Holds the fixed menus of preference rows that the app's settings screens can show, plus a short
 * list of named OrgInfo server entries. Each section pairs a title string resource with an ordered
 * list of switch, action, text or phonebook rows, each keyed by a MyChartPreference value. Every
 * list is built once when the class is first loaded, and the static getters hand out those same
 * instances. Two variants exist: the minimal one has three sections and five rows, while the full
 * one has five sections and eighteen rows. Callers choose which variant to render; nothing here
 * picks one for them.
 */
package epic.mychart.android.library.preferences;

import epic.mychart.android.library.R;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * List of sections of MyChartPreference users can set for customizing the MyChart Application.
 */
public abstract class MyChartPreferenceSections {
    /**
     * Gets the minimal list of sections of MyChart Preferences.
     */
    public static final List<PreferenceChoices> getMinimalPreferenceSections() {
        // Returns the same shared list on every call, so any change a caller made to it would be
        // seen by every later caller. The static fields are filled in when the class is first
        // used, so the getters return the built lists even though the fields are declared below
        // them.
        return minimalPreferenceSections;
    }

    /**
     * Gets the full list of sections of MyChart Preferences.
     */
    public static final List<PreferenceChoices> getFullPreferenceSections() {
        // Like the minimal getter, this returns one shared instance. The full list keeps every
        // minimal row, in the same relative order, and adds more rows after them. For example, its
        // general section starts with the screenshots switch and the About action, just as the
        // minimal set does, and then adds four more rows.
        return fullPreferenceSections;
    }

    /**
     * The minimal set has three sections: general (screenshots, about), testing (custom server
     * switch and address) and app review. Each row pairs a MyChartPreference key with a title
     * string resource and an optional summary resource. A null summary means the row has no
     * summary text. The three flags are defaultAvailable, epicSubmittedAvailable and
     * selfSubmittedAvailable (see BasePreference.isAvailable); only the app-review switch is left
     * out of self-submitted apps.
     */
    private static final List<PreferenceChoices> minimalPreferenceSections = CollectionsKt.listOf(
            new PreferenceChoices(R.string.wp_preferences_generaltitle, CollectionsKt.listOf(new BasePreference[] {
                    new SwitchPreference(MyChartPreference.EnableScreenShots, R.string.wp_preferences_screenshots_title, R.string.wp_preferences_screenshots, true, true, true),
                    new ActionPreference(MyChartPreference.About, R.string.wp_menu_about, null, true, true, true)
            })),
            new PreferenceChoices(R.string.wp_preferences_testingheadertitle, CollectionsKt.listOf(new BasePreference[]{
                    new SwitchPreference(MyChartPreference.EnableCustomServer, R.string.wp_preferences_customserver_switch_title, R.string.wp_preferences_customserver_switch_summary, true, true, true),
                    new TextPreference(MyChartPreference.CustomServerAddress, R.string.wp_preferences_customserver_title, R.string.wp_preferences_testingsummary, true, true, true)
            })),
            new PreferenceChoices(R.string.wp_preferences_app_review_header_title, CollectionsKt.listOf(new SwitchPreference(MyChartPreference.AppReviewMode, R.string.wp_preferences_app_review_mode_switch_title, null, true, true, false)))
    );

    /**
     * Five sections, in display order: general (6 rows), testing (5), web view cache (4),
     * site-wide theme (2) and app review (1), which makes 18 rows in all. As in the minimal set,
     * every row has all three availability flags set to true except the app-review switch, whose
     * last flag is false. The testing section adds a PhonebookPreference row, whose summary
     * argument is a hint string rather than a description. The app-review section is built with
     * the single-item listOf overload instead of an array, so that list has exactly one element.
     */
    private static final List<PreferenceChoices> fullPreferenceSections = CollectionsKt.listOf(
        new PreferenceChoices(R.string.wp_preferences_generaltitle, CollectionsKt.listOf(new BasePreference[] {
            new SwitchPreference(MyChartPreference.EnableScreenShots, R.string.wp_preferences_screenshots_title, R.string.wp_preferences_screenshots, true, true,true),
            new ActionPreference(MyChartPreference.About, R.string.wp_menu_about, null, true, true,true),
            new TextPreference(MyChartPreference.CustomLocale, R.string.wp_preferences_custom_locale_title, R.string.wp_preferences_custom_locale_description, true, true,true),
            new ActionPreference(MyChartPreference.ToolTips, R.string.wp_preferences_tool_tips_title, R.string.wp_preferences_tool_tips_description, true, true,true),
            new SwitchPreference(MyChartPreference.AllowAllLocales, R.string.wp_preferences_allow_all_locales_title, R.string.wp_preferences_allow_all_locales_description, true, true,true),
            new SwitchPreference(MyChartPreference.EnableSearch, R.string.wp_preferences_enable_search_title, R.string.wp_preferences_enable_search_description, true, true,true)
        })),
        new PreferenceChoices(R.string.wp_preferences_testingheadertitle, CollectionsKt.listOf(new BasePreference[]{
            new SwitchPreference(MyChartPreference.EnableCustomServer, R.string.wp_preferences_customserver_switch_title, R.string.wp_preferences_customserver_switch_summary, true, true,true),
            new TextPreference(MyChartPreference.CustomServerAddress, R.string.wp_preferences_customserver_title, R.string.wp_preferences_testingsummary, true, true,true),
            new PhonebookPreference(MyChartPreference.InternalPhonebook, R.string.wp_preferences_phonebook_title, R.string.wp_preferences_customphonebook_hint, true, true,true),
            new SwitchPreference(MyChartPreference.EnableHealthDataDebugSwitch, R.string.wp_preferences_health_data_debug_switch_title, R.string.wp_preferences_health_data_debug_switch_summary, true, true,true),
            new SwitchPreference(MyChartPreference.EnableHealthConnectSwitch, R.string.wp_preferences_health_connect_switch_title, R.string.wp_preferences_health_connect_switch_summary, true, true,true)
        })),
        new PreferenceChoices(R.string.wp_preferences_webview_cache_title, CollectionsKt.listOf(new BasePreference[] {
                new SwitchPreference(MyChartPreference.EnableWebViewCache, R.string.wp_preferences_enable_webview_cache_title, R.string.wp_preferences_enable_webview_cache_description, true, true,true),
                new ActionPreference(MyChartPreference.ClearWebViewCache, R.string.wp_preferences_clear_webview_cache_title, R.string.wp_preferences_clear_webview_cache_description, true, true,true),
                new ActionPreference(MyChartPreference.ClearRamWebViewCache, R.string.wp_preferences_clear_ram_webview_cache_title, R.string.wp_preferences_clear_ram_webview_cache_description, true, true,true),
                new ActionPreference(MyChartPreference.ClearDiscWebViewCache, R.string.wp_preferences_clear_disc_webview_cache_title, R.string.wp_preferences_clear_disc_webview_cache_description, true, true,true)
        })),
        new PreferenceChoices(R.string.wp_preferences_site_wide_theme, CollectionsKt.listOf(new BasePreference[] {
                new SwitchPreference(MyChartPreference.EnableSiteWideThemeOverrides, R.string.wp_preferences_site_wide_theme_enable_title, R.string.wp_preferences_site_wide_theme_enable_description, true, true,true),
                new ActionPreference(MyChartPreference.OpenSiteWideThemeEditor, R.string.wp_preferences_site_wide_theme_title, R.string.wp_preferences_site_wide_theme_description, true, true,true)
        })),
        new PreferenceChoices(R.string.wp_preferences_app_review_header_title, CollectionsKt.listOf(new SwitchPreference(MyChartPreference.AppReviewMode, R.string.wp_preferences_app_review_mode_switch_title, null, true, true, false)))
    );

    /**
     * Default list of potential OrgInfo servers
     */
    private static final List<PhonebookEntry> orgInfoServers = CollectionsKt.listOf(
            new PhonebookEntry("Dev", "https://qa-server.example/orginfo-dev.xml"),
            new PhonebookEntry("QA", "https://qa-server.example/orginfo-qa.xml"),
            new PhonebookEntry("Staging", "https://qa-server.example/orginfo-staging.xml"),
            new PhonebookEntry("Prod", "https://prod2.example/mychart/orginfo.xml"),
            new PhonebookEntry("ProdBackup", "https://prod1.example/mychart/orginfo.xml"),
            new PhonebookEntry("Floaters", "https://qa-server.example/pb.xml")
    );

    /**
     * Gets the list of OrgInfo servers.
     */
    public static final List<PhonebookEntry> getOrgInfoServers() {
        // Returns the six entries in the order they are declared: Dev, QA, Staging, Prod,
        // ProdBackup and then Floaters. Each entry pairs a display name with the URL of an XML
        // document. The same list instance is returned on every call.
        return orgInfoServers;
    }
}
