/*
 * Resolves a branded color to an Android color int. It asks the MyChartRef component for the web
 * CSS keys mapped to that color, then looks each key up in the theme's color list.
 */
package com.brivitra.patientengagement.core.session.theme.models

import android.graphics.Color
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import java.io.Serializable

class ThemeColorProvider(themeSettings: ThemeSettings): IBrandedColorProvider, Serializable {
    private val colors: ThemeColors? = themeSettings.colors

    override fun getColor(color: IPETheme.BrandedColor): Int? {
        // Null results come from missing theme colors, an unregistered MyChartRef component, or no
        // key with a stored value.
        if (colors == null) { return null }
        val refComponent = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.MyChartRef,
            IMyChartRefComponentAPI::class.java) ?: return null
        val refColors: List<String>? = refComponent.getWebCssColorKeys(color)
        refColors?.let { colorList ->
            for (refColor in colorList) {
                val colorValue = colors.getColorValue(refColor)
                if (colorValue != null) {
                    // Color.parseColor throws IllegalArgumentException on an unparseable value
                    // instead of moving on to the next key.
                    return Color.parseColor(colorValue)
                }
            }
        }
        return null
    }
}
