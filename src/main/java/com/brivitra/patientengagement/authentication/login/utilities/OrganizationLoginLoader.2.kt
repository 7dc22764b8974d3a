package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.BannerType
import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import com.brivitra.patientengagement.authentication.login.models.LoginTheme
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.models.ThemeAssetProvider
import com.brivitra.patientengagement.core.session.theme.models.ThemeColorProvider
import com.brivitra.patientengagement.core.session.theme.styles.StyleProvider

fun OrganizationLogin.applyConfig(context: Context, config: GetLoginInformationResponse, language: String) {
    // Starts from an empty state because the steps below only add or set. Banner text, features
    // and methods missing from the new config must not carry over from an earlier one.
    clearOutAllInfo()

    config.banner?.let {
        it.shortText?.let { text ->
            setInfoBannerShortText(text)
        }
        it.longText?.let { text ->
            setInfoBannerLongText(text, true)
        }
        it.feature?.let { feature ->
            setInfoBannerFeature(feature)
        }
        // bannerType is set only when a banner is present. Without one it keeps whatever
        // clearOutAllInfo left.
        bannerType = it.bannerType
    }

    config.features?.forEach {
        addLoginFeature(it)
    }

    config.methods?.forEach {
        addLoginMethod(it)
    }

    config.supportFeatures?.forEach {
        addSupportFeature(it)
    }

    // Theme settings are applied only when the response has theme data and the MyChartRef
    // component is registered.
    if (config.hasThemeData()) {
        config.getThemeSettings()?.let {
            val colorProvider = ThemeColorProvider(it)
            val assetProvider = ThemeAssetProvider(it)
            val refMgrComponent = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            val ref = refMgrComponent?.createRefTheme(
                language, colorProvider, assetProvider,
                StyleProvider.getPrimaryStyle(it), StyleProvider.getSecondaryStyle(it), StyleProvider.getColoredStyle(it, colorProvider))
            // If no theme could be created, this call leaves the phonebook theme, loginTheme and
            // backgroundImageUrl untouched.
            if (ref != null) {
                phonebookEntry.theme = ref
                loginTheme = LoginTheme(context, ref)
                // Plain concatenation with no separator added, so "assets/" + "logo.png" gives
                // "assets/logo.png", but "assets" + "logo.png" gives "assetslogo.png".
                backgroundImageUrl = assetProvider.assetsDirectory + assetProvider.logoUrl
            }
        }
    }
}




/**
 * Setup an OrganizationLogin object to contain the same data as a specified LoginConfigurationFile
 *
 * @param config the LoginConfigurationFile to load into the OrganizationLogin object.
 * @param language the front-end language choice to be used
 */
fun OrganizationLogin.applyConfig(config: LoginConfigurationFile, language: String) {
    // Cleared first so nothing from a previous configuration survives. Localized strings are
    // resolved once, here, for the given language.
    clearOutAllInfo()

    config.infoBanner?.let { banner ->
        banner.shortText?.let { text ->
            setInfoBannerShortText(text.getString(language))
        }
        banner.longText?.let { text ->
            setInfoBannerLongText(text.getString(language), false)
        }
        banner.feature?.let { feature ->
            setInfoBannerFeature(LoginFeature(feature, language))
        }

        // With no infoBanner the banner type is not touched.
        bannerType = if (banner.isWarningBanner) {
            BannerType.WARNING
        } else {
            BannerType.INFO
        }
    }

    config.features?.let { features ->
        for (feature in features.features) {
            addLoginFeature(LoginFeature(feature, language))
        }
    }

    config.loginMethods?.let { methods ->
        for (method in methods.features) {
            addLoginMethod(LoginMethod(method, language))
        }
    }
}

/**
 * Clears all configuration data from this OrganizationLogin.
 */
fun OrganizationLogin.clearConfig() {
    clearOutAllInfo()
}

/**
 * Replaces only the theme and background image. The config data loaded by applyConfig stays in
 * place.
 */
fun OrganizationLogin.applyTheme(context: Context, theme: IPETheme) {
    loginTheme = LoginTheme(context, theme)
    backgroundImageUrl = theme.backgroundImageUrl
}
