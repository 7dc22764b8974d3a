/*
 * Checks the site-wide theme override screen and the stored overrides it works through, all by way
 * of the application component API that getApplicationComponentAPI returns. The first test edits
 * the first attribute field on the screen and reads the stored JSON back. The second stores broken
 * JSON and expects loadSettings to give the default card style. The third saves an H1 text colour
 * and shows that BrandedTheme picks it up only after overrides are enabled. All three share the
 * stored overrides held behind that API.
 */
package com.brivitra.patientengagement.core.session.theme.override

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.brivitra.patientengagement.core.session.theme.styles.RegularCardStyle
import com.brivitra.patientengagement.core.ui.MyChartEditTextView
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.google.gson.Gson
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.theme.BrandedTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteWideThemeOverrideActivityTest {

    /**
     * Collects every MyChartEditTextView under view, depth first and in child order, so first() is
     * the earliest field in layout order.
     */
    private fun editTextViews(view: View): List<MyChartEditTextView> = when (view) {
        is MyChartEditTextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTextViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun editingAnAttributeStoresTheOverrideThroughTheApplicationAPI() {
        val api = getApplicationComponentAPI()!!
        val activity = Robolectric.buildActivity(SiteWideThemeOverrideActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The first field is the first attribute of the first style: CardView's BorderColor.
        editTextViews(activity.window.decorView).first().editText.setText("#123456")

        // No save step follows the edit, so setText alone must have pushed the override through
        // the API.
        val stored = Gson().fromJson(api.getSiteWideThemeOverrides(), ThemeSettings::class.java)
        assertEquals("#123456", stored.findStyle("CardView")!!.getAttributeValue("BorderColor"))
    }

    @Test
    fun invalidOverrideJsonFallsBackToTheDefaultStyles() {
        // The Styles array is cut off, so parsing fails and loadSettings must fall back to the
        // defaults.
        getApplicationComponentAPI()!!.setSiteWideThemeOverrides("{\"Styles\": [")

        val settings = SiteWideThemeOverrideActivity.loadSettings()

        assertEquals(RegularCardStyle().getAttributeValue("BorderColor"),
            settings.findStyle("CardView")!!.getAttributeValue("BorderColor"))
    }

    @Test
    fun aSavedOverrideColorIsAppliedOnlyWhileOverridesAreEnabled() {
        // Starts from the default styles, so every other attribute keeps its default value and
        // only FontH1's FontColor changes.
        val settings = SiteWideThemeOverrideActivity.buildSettings(SiteWideThemeOverrideActivity.defaultStyles)
        settings.findStyle("FontH1")!!.attributes.first { it.key == "FontColor" }.value = "#21c1b5"
        getApplicationComponentAPI()!!.setSiteWideThemeOverrides(Gson().toJson(settings))
        val context = RuntimeEnvironment.getApplication()

        // The header text colour of a theme without its own text styles comes from the H1 style.
        assertEquals(Color.parseColor("#212121"), BrandedTheme().getBrandedColor(context, BrandedColor.HEADER_TEXT_COLOR))
        // Before this call the saved override is ignored and the header colour is the default
        // #212121; after it, the saved #21c1b5 is returned.
        MyChartManager.setSiteWideThemeOverridesEnabled(true)
        assertEquals(Color.parseColor("#21c1b5"), BrandedTheme().getBrandedColor(context, BrandedColor.HEADER_TEXT_COLOR))
    }
}
