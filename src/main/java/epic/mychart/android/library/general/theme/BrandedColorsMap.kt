/*
 * Holds one enum entry per IPETheme.BrandedColor. Each entry carries its branded value, an
 * optional app color resource, the web CSS keys flattened into webCSSColorKeys, and a lambda that
 * computes a fallback color. Callers find an entry with getMapping, then read its keys or
 * resource, or call getDefaultColor with a Context and a BrandedTheme. The lambdas run only at
 * that call. Many parse a fixed hex string or read a resource through the Context, while others
 * call back into the BrandedTheme, so some defaults depend on how other branded colors resolve.
 * Entries hold no mutable state, and their constructor arguments are fixed at declaration.
 */
package epic.mychart.android.library.general.theme

import android.content.Context
import android.graphics.Color
import com.brivitra.patientengagement.core.compat.getColorCompat
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.color.ColorConverter
import epic.mychart.android.library.R

/**
 * Maps a [IPETheme.BrandedColor] to the web CSS color keys that define it and, where one exists,
 * to the app's branding color resource `brandedAppColorRes`, along with a default color.
 */
enum class BrandedColorsMap(
    private val brandedColor: IPETheme.BrandedColor,
    val brandedAppColorRes: Int? = null,
    webCSSKey: String? = null,
    webCSSKeys: List<String>? = null,
    getDefaultColorFunction: (Context, BrandedTheme) -> Int?
) {
    /** The [IPETheme.BrandedColor.UNKNOWN] enum value */
    UNKNOWN(
        brandedColor = IPETheme.BrandedColor.UNKNOWN,
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_Black)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_COLOR_1] enum value */
    PERSON_COLOR_1(
        brandedColor = IPETheme.BrandedColor.PERSON_COLOR_1,
        webCSSKey = "WPColor-ProxyIndicator1",
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_default_person_color_1)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_COLOR_2] enum value */
    PERSON_COLOR_2(
        brandedColor = IPETheme.BrandedColor.PERSON_COLOR_2,
        webCSSKey = "WPColor-ProxyIndicator2",
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_default_person_color_2)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_COLOR_3] enum value */
    PERSON_COLOR_3(
        brandedColor = IPETheme.BrandedColor.PERSON_COLOR_3,
        webCSSKey = "WPColor-ProxyIndicator3",
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_default_person_color_3)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_COLOR_4] enum value */
    PERSON_COLOR_4(
        brandedColor = IPETheme.BrandedColor.PERSON_COLOR_4,
        webCSSKey = "WPColor-ProxyIndicator4",
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_default_person_color_4)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_COLOR_5] enum value */
    PERSON_COLOR_5(
        brandedColor = IPETheme.BrandedColor.PERSON_COLOR_5,
        webCSSKey = "WPColor-ProxyIndicator5",
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_default_person_color_5)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_COLOR_6] enum value */
    PERSON_COLOR_6(
        brandedColor = IPETheme.BrandedColor.PERSON_COLOR_6,
        webCSSKey = "WPColor-ProxyIndicator6",
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_default_person_color_6)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_COLOR_7] enum value */
    PERSON_COLOR_7(
        brandedColor = IPETheme.BrandedColor.PERSON_COLOR_7,
        webCSSKey = "WPColor-ProxyIndicator7",
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_default_person_color_7)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_TEXT_COLOR_1] enum value */
    PERSON_TEXT_COLOR_1(
        brandedColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_1,
        webCSSKey = "WPColor-ProxyTextIndicator1",
        getDefaultColorFunction = { context, config ->
            config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_1, context)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_TEXT_COLOR_2] enum value */
    PERSON_TEXT_COLOR_2(
        brandedColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_2,
        webCSSKey = "WPColor-ProxyTextIndicator2",
        getDefaultColorFunction = { context, config ->
            config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_2, context)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_TEXT_COLOR_3] enum value */
    PERSON_TEXT_COLOR_3(
        brandedColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_3,
        webCSSKey = "WPColor-ProxyTextIndicator3",
        getDefaultColorFunction = { context, config ->
            config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_3, context)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_TEXT_COLOR_4] enum value */
    PERSON_TEXT_COLOR_4(
        brandedColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_4,
        webCSSKey = "WPColor-ProxyTextIndicator4",
        getDefaultColorFunction = { context, config ->
            config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_4, context)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_TEXT_COLOR_5] enum value */
    PERSON_TEXT_COLOR_5(
        brandedColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_5,
        webCSSKey = "WPColor-ProxyTextIndicator5",
        getDefaultColorFunction = { context, config ->
            config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_5, context)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_TEXT_COLOR_6] enum value */
    PERSON_TEXT_COLOR_6(
        brandedColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_6,
        webCSSKey = "WPColor-ProxyTextIndicator6",
        getDefaultColorFunction = { context, config ->
            config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_6, context)
        }
    ),

    /** The [IPETheme.BrandedColor.PERSON_TEXT_COLOR_7] enum value */
    PERSON_TEXT_COLOR_7(
        brandedColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_7,
        webCSSKey = "WPColor-ProxyTextIndicator7",
        getDefaultColorFunction = { context, config ->
            config.getDarkBrandedColor(IPETheme.BrandedColor.PERSON_COLOR_7, context)
        }
    ),

    /** The [IPETheme.BrandedColor.BACKGROUND_COLOR] enum value */
    BACKGROUND_COLOR(
        brandedColor = IPETheme.BrandedColor.BACKGROUND_COLOR,
        brandedAppColorRes = R.color.Branding_BackgroundColor,
        webCSSKey = "WPColor-ThemedFadedContainerBack",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#edf3f9") }
    ),

    /** The [IPETheme.BrandedColor.BAR_BUTTON_COLOR] enum value */
    BAR_BUTTON_COLOR(
        brandedColor = IPETheme.BrandedColor.BAR_BUTTON_COLOR,
        brandedAppColorRes = R.color.Branding_BarButtonColor,
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_White)
        }
    ),

    /** The [IPETheme.BrandedColor.BAR_TEXT_COLOR] enum value */
    BAR_TEXT_COLOR(
        brandedColor = IPETheme.BrandedColor.BAR_TEXT_COLOR,
        brandedAppColorRes = R.color.Branding_BarTextColor,
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_White)
        }
    ),

    /** The [IPETheme.BrandedColor.BAR_TINT_COLOR] enum value */
    BAR_TINT_COLOR(
        brandedColor = IPETheme.BrandedColor.BAR_TINT_COLOR,
        brandedAppColorRes = R.color.Branding_BarTintColor,
        webCSSKey = "WPColor-BrandPrimary",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#246fb5") }
    ),

    /** The [IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR] enum value */
    HEADER_BACKGROUND_COLOR(
        brandedColor = IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR,
        brandedAppColorRes = R.color.Branding_HeaderBackgroundColor,
        webCSSKey = "WPColor-BrandMobileBackground",
        getDefaultColorFunction = { context, config ->
            config.resolveBrandedColor(context, IPETheme.BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR)
        }
    ),

    /** The [IPETheme.BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR] enum value */
    LEGACY_HEADER_BACKGROUND_COLOR(
        brandedColor = IPETheme.BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR,
        brandedAppColorRes = R.color.Branding_HeaderBackgroundColor,
        webCSSKey = "WPColor-BrandBackground",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#246fb5") }
    ),

    /** The [IPETheme.BrandedColor.HEADER_TEXT_COLOR] enum value */
    HEADER_TEXT_COLOR(
        brandedColor = IPETheme.BrandedColor.HEADER_TEXT_COLOR,
        brandedAppColorRes = R.color.Branding_HeaderTextColor,
        getDefaultColorFunction = { _, config ->
            config.getTextStyle(FontRamp.H1).getTextColor(true)
        }
    ),

    /** The [IPETheme.BrandedColor.INCONCLUSIVE_BUTTON_COLOR] enum value */
    INCONCLUSIVE_BUTTON_COLOR(
        brandedColor = IPETheme.BrandedColor.INCONCLUSIVE_BUTTON_COLOR,
        brandedAppColorRes = R.color.Branding_InconclusiveButtonColor,
        webCSSKey = "WPColor-ActionButtonInconclusiveBack",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#a67cde") }
    ),

    /** The [IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR] enum value */
    INFORMATIONAL_BACKGROUND_COLOR(
        brandedColor = IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR,
        webCSSKey = "WPColor-InformationalWarningBack",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#e0f1ff") }
    ),

    /** The [IPETheme.BrandedColor.LINK_COLOR] enum value */
    LINK_COLOR(
        brandedColor = IPETheme.BrandedColor.LINK_COLOR,
        brandedAppColorRes = R.color.Branding_LinkColor,
        webCSSKeys = listOf("WPColor-Link", "WPColor-BrandTertiary"),
        getDefaultColorFunction = { _, _ -> Color.parseColor("#00a1db") }
    ),

    /** The [IPETheme.BrandedColor.LOGIN_BUTTON_COLOR] enum value */
    LOGIN_BUTTON_COLOR(
        brandedColor = IPETheme.BrandedColor.LOGIN_BUTTON_COLOR,
        brandedAppColorRes = R.color.Branding_LoginButtonColor,
        webCSSKey = "WPColor-ActionButtonPositiveBack",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#09aa71") }
    ),

    /** The [IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR] enum value */
    LOGIN_BUTTON_TEXT_COLOR(
        brandedColor = IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR,
        brandedAppColorRes = R.color.Branding_LoginButtonTextColor,
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_White)
        }
    ),

    /** The [IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR] enum value */
    NEGATIVE_BACKGROUND_COLOR(
        brandedColor = IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR,
        webCSSKey = "WPColor-NegativeFaint",
        getDefaultColorFunction = { _, _ ->  Color.parseColor("#ffe8e8") }
    ),

    /** The [IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR] enum value */
    NEGATIVE_BUTTON_COLOR(
        brandedColor = IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR,
        brandedAppColorRes = R.color.Branding_ButtonColor,
        webCSSKeys = listOf("WPColor-Buttons", "WPColor-ActionButtonNegativeBack"),
        getDefaultColorFunction = { _, _ -> Color.parseColor("#246fb5") }
    ),

    /** The [IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR] enum value */
    NEGATIVE_BUTTON_TEXT_COLOR(
        brandedColor = IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR,
        brandedAppColorRes = R.color.Branding_ButtonTextColor,
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_White)
        }
    ),

    /** The [IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR] enum value */
    NEGATIVE_TEXT_COLOR(
        brandedColor = IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR,
        webCSSKey = "WPColor-NegativeBright",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#d80000") }
    ),

    /** The [IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR] enum value */
    NEUTRAL_BUTTON_COLOR(
        brandedColor = IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR,
        brandedAppColorRes = R.color.Branding_ButtonColor,
        webCSSKeys = listOf("WPColor-Buttons", "WPColor-ActionButtonDefaultBack"),
        getDefaultColorFunction = { _, _ -> Color.parseColor("#246fb5") }
    ),

    /** The [IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR] enum value */
    NEUTRAL_BUTTON_TEXT_COLOR(
        brandedColor = IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR,
        brandedAppColorRes = R.color.Branding_ButtonTextColor,
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_White)
        }
    ),

    /** The [IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR] enum value */
    POSITIVE_BACKGROUND_COLOR(
        brandedColor = IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR,
        webCSSKey = "WPColor-PositiveFaint",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#ccffd8") }
    ),

    /** The [IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR] enum value */
    POSITIVE_BUTTON_COLOR(
        brandedColor = IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR,
        brandedAppColorRes = R.color.Branding_ButtonColor,
        webCSSKeys = listOf("WPColor-Buttons", "WPColor-ActionButtonPositiveBack"),
        getDefaultColorFunction = { _, _ -> Color.parseColor("#246fb5") }
    ),

    /** The [IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR] enum value */
    POSITIVE_BUTTON_TEXT_COLOR(
        brandedColor = IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR,
        brandedAppColorRes = R.color.Branding_ButtonTextColor,
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_White)
        }
    ),

    /** The [IPETheme.BrandedColor.POSITIVE_TEXT_COLOR] enum value */
    POSITIVE_TEXT_COLOR(
        brandedColor = IPETheme.BrandedColor.POSITIVE_TEXT_COLOR,
        webCSSKey = "WPColor-PositiveDim",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#0f784a") }
    ),

    /** The [IPETheme.BrandedColor.SIGNUP_BUTTON_COLOR] enum value */
    SIGNUP_BUTTON_COLOR(
        brandedColor = IPETheme.BrandedColor.SIGNUP_BUTTON_COLOR,
        brandedAppColorRes = R.color.Branding_SignUpButtonColor,
        getDefaultColorFunction = { _, _ -> Color.parseColor("#eeeeee") }
    ),

    /** The [IPETheme.BrandedColor.SIGNUP_BUTTON_TEXT_COLOR] enum value */
    SIGNUP_BUTTON_TEXT_COLOR(
        brandedColor = IPETheme.BrandedColor.SIGNUP_BUTTON_TEXT_COLOR,
        brandedAppColorRes = R.color.Branding_SignUpButtonTextColor,
        getDefaultColorFunction = { context, _ ->
            context.resources.getColorCompat(R.color.wp_Black)
        }
    ),

    /** The [IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR] enum value */
    STATUS_BAR_TINT_COLOR(
        brandedColor = IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR,
        brandedAppColorRes = R.color.Branding_StatusBarTintColor,
        getDefaultColorFunction = { context, config ->
            // Derived from the resolved bar tint color
            val statusBarColor = config.resolveBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR)
            BrandedTheme.makeDarkenedColor(ColorConverter.colorToHusl(statusBarColor))
        }
    ),

    /** The [IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR] enum value */
    TAB_BAR_SELECTED_ITEM_COLOR(
        brandedColor = IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR,
        brandedAppColorRes = R.color.Branding_TabBarSelectedItemColor,
        webCSSKey = "WPColor-BrandPrimary",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#246fb5") }
    ),

    /** The [IPETheme.BrandedColor.TINT_COLOR] enum value */
    TINT_COLOR(
        brandedColor = IPETheme.BrandedColor.TINT_COLOR,
        brandedAppColorRes = R.color.Branding_TintColor,
        webCSSKey = "WPColor-BrandPrimary",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#246fb5") }
    ),

    /** The [IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR] enum value */
    UNREAD_INDICATOR_COLOR(
        brandedColor = IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR,
        brandedAppColorRes = R.color.Branding_UnreadIndicatorColor,
        webCSSKey = "WPColor-BrandPrimary",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#246fb5") }
    ),

    /** The [IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR] enum value */
    UNREAD_INDICATOR_DOT_COLOR(
            brandedColor = IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR,
            webCSSKey = "WPColor-UnviewedIndicatorBack",
            getDefaultColorFunction = { _, _ -> Color.parseColor("#41a0ff") }
    ),

    /** The [IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR] enum value */
    WARNING_BACKGROUND_COLOR(
        brandedColor = IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR,
        webCSSKey = "WPColor-VerySoftWarningBack",
        getDefaultColorFunction = { _, _ -> Color.parseColor("#ffffd0") }
    );

    /**
     * Stores the constructor's lambda under the same name and keeps it private, so outside code
     * reaches it only through getDefaultColor, which adds the non-null assertion. The sibling
     * property webCSSColorKeys is built from the two optional key arguments. A single webCSSKey
     * wins and becomes a one-item list; otherwise webCSSKeys is used as given; otherwise the list
     * is empty. For example, PERSON_COLOR_1 yields [WPColor-ProxyIndicator1], LINK_COLOR yields
     * [WPColor-Link, WPColor-BrandTertiary] in that order, and BAR_BUTTON_COLOR, which passes
     * neither, yields an empty list. No entry passes both arguments, so no entry has a key list
     * silently ignored.
     */
    private val getDefaultColorFunction: (Context, BrandedTheme) -> Int?
    val webCSSColorKeys = webCSSKey?.let { listOf(it) } ?: webCSSKeys ?: listOf()

    /**
     * Runs once per entry while the enum class initializes, in declaration order. It only stores
     * the lambda and never calls it. So lambdas that name other BrandedColor values or call into
     * BrandedTheme do no work, and touch no Context, until getDefaultColor runs.
     */
    init {
        // Inside init the bare name refers to the constructor parameter, so the this qualifier is
        // what makes the left side the property. Without it, the line would try to reassign the
        // read-only parameter and would not compile.
        this.getDefaultColorFunction = getDefaultColorFunction
    }

    /**
     * Computes the fallback afresh on every call. Nothing here caches it, so resource reads, hex
     * parsing and calls back into the BrandedTheme repeat each time. Lambdas use the Context to
     * read color resources or pass it on to the theme. Those that ignore both arguments, such as
     * BACKGROUND_COLOR, return the same parse of "#edf3f9" whatever is passed. The non-null Int
     * return lets callers use the value directly, and that guarantee rests entirely on the
     * assertion inside.
     */
    fun getDefaultColor(context: Context, config: BrandedTheme): Int {
        // The function type allows null so that entries can hand their default off to
        // BrandedTheme. For example, PERSON_TEXT_COLOR_1 asks for the dark form of
        // PERSON_COLOR_1, HEADER_BACKGROUND_COLOR resolves LEGACY_HEADER_BACKGROUND_COLOR, and
        // STATUS_BAR_TINT_COLOR derives from the resolved BAR_TINT_COLOR. The !! turns a null from
        // any of these into a NullPointerException here rather than a fallback color, so a new
        // entry whose lambda can yield null makes this call throw.
        return getDefaultColorFunction(context, config)!!
    }

    /**
     * Holds the lookup from a BrandedColor to its entry; brandedColor is private, so this is the
     * only way outside code can relate the two. No reverse lookup by CSS key or resource exists,
     * and neither would identify a single entry. WPColor-BrandPrimary is shared by four entries,
     * and Branding_ButtonColor and Branding_ButtonTextColor are each shared by the three button
     * entries.
     */
    companion object {

        @JvmStatic
        fun getMapping(brandedColor: IPETheme.BrandedColor): BrandedColorsMap? {
            // A linear scan of the entries in declaration order, re-run on each call with no index
            // map. Each BrandedColor appears in exactly one entry, so the first match is the only
            // one. If a duplicate were ever added, the earlier entry would win and the later one
            // would never be returned here.
            for (map in entries) {
                // Enum values compare by identity, so == matches only the same BrandedColor
                // constant. UNKNOWN has its own entry and maps to it like any other value.
                if (map.brandedColor == brandedColor) {
                    // Returning from inside the loop stops the scan at the first match. Colors
                    // declared near the top, such as the person colors, are therefore found in
                    // fewer steps than WARNING_BACKGROUND_COLOR at the end.
                    return map
                }
            }

            // Reached only when no entry carries the given BrandedColor, which happens if
            // IPETheme.BrandedColor has a value not listed here. Callers must handle null, since
            // getMapping neither throws nor falls back to the UNKNOWN entry.
            return null
        }
    }
}
