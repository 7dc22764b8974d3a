/*
 * Shows a Compose screen for editing site-wide theme style overrides and stores each change as
 * JSON through the Application component API. On creation it loads the stored settings. If nothing
 * is stored or parsing fails, it builds settings from the default style objects instead. Every
 * edit changes the in-memory ThemeSettings and then re-serializes and stores the whole object. The
 * companion functions load settings and read the enabled flag without needing an activity
 * instance.
 */
package com.brivitra.patientengagement.core.session.theme.override

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.brivitra.patientengagement.core.session.theme.models.ThemeStyle
import com.brivitra.patientengagement.core.session.theme.models.ThemeStyleAttribute
import com.brivitra.patientengagement.core.session.theme.styles.BodyTextStyle
import com.brivitra.patientengagement.core.session.theme.styles.DisplayTextStyle
import com.brivitra.patientengagement.core.session.theme.styles.H1TextStyle
import com.brivitra.patientengagement.core.session.theme.styles.H2TextStyle
import com.brivitra.patientengagement.core.session.theme.styles.H3TextStyle
import com.brivitra.patientengagement.core.session.theme.styles.H4TextStyle
import com.brivitra.patientengagement.core.session.theme.styles.IBaseStyle
import com.brivitra.patientengagement.core.session.theme.styles.InteractiveCardStyle
import com.brivitra.patientengagement.core.session.theme.styles.LinkTextStyle
import com.brivitra.patientengagement.core.session.theme.styles.RegularCardStyle
import com.brivitra.patientengagement.core.session.theme.styles.SubtleTextStyle
import com.brivitra.patientengagement.core.utilities.GsonUtil

class SiteWideThemeOverrideActivity: AppCompatActivity() {

    companion object {
        /**
         * Serves both as the template for fallback settings and as the list of styles passed to
         * the view for editing.
         */
        val defaultStyles: List<IBaseStyle> = listOf(
            RegularCardStyle(),
            InteractiveCardStyle(),
            DisplayTextStyle(),
            H1TextStyle(),
            H2TextStyle(),
            H3TextStyle(),
            H4TextStyle(),
            BodyTextStyle(),
            SubtleTextStyle(),
            LinkTextStyle(null)
        )

        /**
         * Copies each style's name and the current value of every attribute key it reports. Name,
         * assets and colors keep their ThemeSettings defaults, so the result carries only styles.
         */
        fun buildSettings(styles: List<IBaseStyle>): ThemeSettings {
            val themeStyles = styles.map { style ->
                ThemeStyle().apply {
                    name = style.getName()
                    // Only the keys a style reports end up in the settings, so
                    // updateStyleAttribute cannot add new keys later.
                    attributes = style.getAttributeKeys().map { key ->
                        ThemeStyleAttribute().apply {
                            this.key = key
                            value = style.getAttributeValue(key)
                        }
                    }
                }
            }
            return ThemeSettings().apply {
                this.styles = themeStyles
            }
        }

        /**
         * A missing component, blank JSON, a parse error or a null parse result all produce
         * settings built from defaultStyles.
         */
        fun loadSettings(): ThemeSettings {
            return try {
                val settingsJson = ComponentAPIProvider.getInstance().getComponentAPI(
                    ComponentAPIKey.Application,
                    IApplicationComponentAPI::class.java)?.getSiteWideThemeOverrides()
                // The safe call yields null when the Application component is absent, so this one
                // check covers that case and an empty stored string.
                if (settingsJson.isNullOrBlank()) {
                    buildSettings(defaultStyles)
                } else {
                    // The !! turns a null Gson result into an exception, and the catch below then
                    // supplies the defaults.
                    GsonUtil.getGson().fromJson(settingsJson, ThemeSettings::class.java)!!
                }
            } catch (e: Exception) {
                buildSettings(defaultStyles)
            }
        }

        /**
         * Returns false when the Application component is not registered.
         */
        fun isOverrideEnabled(): Boolean {
            return ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.Application,
                IApplicationComponentAPI::class.java)?.isSiteWideThemeOverridesEnabled() ?: false
        }
    }

    /**
     * This same object is handed to the view and serialized on every update, so edits reach both
     * without copying.
     */
    private lateinit var themeSettings: ThemeSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded on every creation, including the relaunch from applyDefaultOverrides, which is
        // how the new screen shows freshly stored values.
        themeSettings = loadSettings()

        // The view lists defaultStyles and reads the loaded settings. Single-attribute edits go to
        // updateStyleAttribute, and configureUglySweater goes to applyDefaultOverrides.
        setContent {
            SiteWideOverrideView(
                themeStyles = defaultStyles,
                themeSettings = themeSettings,
                onUpdateSetting = { styleName, attributeKey, value ->
                    updateStyleAttribute(styleName, attributeKey, value)
                },
                configureUglySweater = {
                    applyDefaultOverrides()
                }
            )
        }
    }

    /**
     * Writes a fixed set of border, shadow, fill, font color, size and weight values into the
     * named card and font styles. Each call stores the whole settings again, and the activity is
     * then restarted so the screen reloads.
     */
    private fun applyDefaultOverrides() {
        updateStyleAttribute("CardView", "BorderColor", "#872AD1")
        updateStyleAttribute("CardView", "BorderRadius", "50.0")
        updateStyleAttribute("CardView", "DropShadowColor", "#b0f272")
        updateStyleAttribute("CardView", "FillColor", "#72f2ee")
        updateStyleAttribute("InteractiveCardView", "BorderColor", "#ee9c1f")
        updateStyleAttribute("InteractiveCardView", "BorderRadius", "65.0")
        updateStyleAttribute("InteractiveCardView", "DropShadowColor", "#079331")
        updateStyleAttribute("InteractiveCardView", "FillColor", "#c8d3d6")
        updateStyleAttribute("FontDisplay", "FontColor", "#df18d9")
        updateStyleAttribute("FontDisplay", "FontSize", "9.0")
        updateStyleAttribute("FontDisplay", "FontWeight", "semibold")
        updateStyleAttribute("FontH1", "FontColor", "#21c1b5")
        updateStyleAttribute("FontH1", "FontSize", "13.5")
        updateStyleAttribute("FontH1", "FontWeight", "regular")
        updateStyleAttribute("FontH2", "FontColor", "#c99df2")
        updateStyleAttribute("FontH2", "FontSize", "30.0")
        updateStyleAttribute("FontH2", "FontWeight", "regular")
        updateStyleAttribute("FontH3", "FontColor", "#bb9404")
        updateStyleAttribute("FontH3", "FontSize", "12.0")
        updateStyleAttribute("FontH3", "FontWeight", "regular")
        updateStyleAttribute("FontH4", "FontColor", "#dcdf18")
        updateStyleAttribute("FontH4", "FontSize", "18.0")
        updateStyleAttribute("FontH4", "FontWeight", "semibold")
        updateStyleAttribute("FontBody", "FontColor", "#f70606")
        updateStyleAttribute("FontBody", "FontSize", "8.0")
        updateStyleAttribute("FontBody", "FontWeight", "regular")
        updateStyleAttribute("FontSubtle", "FontColor", "#fad7a0")
        updateStyleAttribute("FontSubtle", "FontSize", "6")
        updateStyleAttribute("FontSubtle", "FontWeight", "regular")
        updateStyleAttribute("FontLink", "FontColor", "#a2364a")
        updateStyleAttribute("FontLink", "FontSize", "38.0")
        updateStyleAttribute("FontLink", "FontWeight", "regular")

        // Finishing before starting the new instance leaves a single copy of this screen, and the
        // new one rereads the stored overrides in onCreate.
        finish()
        // Relaunch the activity
        startActivity(Intent(this, SiteWideThemeOverrideActivity::class.java))
    }

    /**
     * Changes one attribute in memory and then stores the full settings as JSON.
     */
    private fun updateStyleAttribute(styleName: String, attributeKey: String, attributeValue: String) {
        // Matching here is case-sensitive, unlike findStyle and getAttributeValue. If the style or
        // key is missing, nothing changes, but the settings are still stored.
        themeSettings.styles.firstOrNull { it.name == styleName }
            ?.attributes?.firstOrNull { it.key == attributeKey }?.value = attributeValue
        // The whole ThemeSettings is serialized, including any assets and colors loaded from JSON.
        // The write is dropped if the Application component is absent.
        val settingsJson = GsonUtil.getGson().toJson(themeSettings)
        ComponentAPIProvider.getInstance().getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java)?.setSiteWideThemeOverrides(settingsJson)
    }
}
