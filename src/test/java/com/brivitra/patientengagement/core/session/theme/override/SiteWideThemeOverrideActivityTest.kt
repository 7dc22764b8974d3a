package com.brivitra.patientengagement.core.session.theme.override

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.brivitra.patientengagement.core.session.theme.styles.RegularCardStyle
import com.brivitra.patientengagement.core.ui.MyChartEditTextView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteWideThemeOverrideActivityTest {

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

        val stored = Gson().fromJson(api.getSiteWideThemeOverrides(), ThemeSettings::class.java)
        assertEquals("#123456", stored.findStyle("CardView")!!.getAttributeValue("BorderColor"))
    }

    @Test
    fun invalidOverrideJsonFallsBackToTheDefaultStyles() {
        getApplicationComponentAPI()!!.setSiteWideThemeOverrides("{\"Styles\": [")

        val settings = SiteWideThemeOverrideActivity.loadSettings()

        assertEquals(RegularCardStyle().getAttributeValue("BorderColor"),
            settings.findStyle("CardView")!!.getAttributeValue("BorderColor"))
    }
}
