/*
 * Builds OrganizationLogin objects from cached data, then refreshes them from remote sources.
 * getOrganizationLoginInstance fills a new login synchronously from the cache. It prefers the JSON
 * configuration over the XML file and uses the cached legacy theme only when the JSON has no
 * theme, then calls loadRemoteResources. loadOrgData picks between the IC web service and a config
 * file URL, caches what arrives through OrganizationLoginCacheUtil, applies it, sets hasConfigData
 * and hasBrandingData and notifies the listener. The listener can be called more than once per
 * load. The extension functions at the end copy configuration or a theme into an
 * OrganizationLogin, and both config variants first clear what was there.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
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
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.models.ThemeAssetProvider
import com.brivitra.patientengagement.core.session.theme.models.ThemeColorProvider
import com.brivitra.patientengagement.core.session.theme.styles.StyleProvider

internal class OrganizationLoginLoader {

    companion object {

        fun getOrganizationLoginInstance(
            context: Context,
            phonebook: IPEPhonebookEntry,
            language: String,
            listener: IOrganizationUpdateListener
        ): OrganizationLogin {

            val login = OrganizationLogin(phonebook, false)

            // The JSON config keyed by org and language takes priority; the XML file is read only
            // when no JSON entry exists.
            val configurationInformation =
                OrganizationLoginCacheUtil.getLoginConfigFromCache(context, login, language)
            if (configurationInformation == null) {
                val configFile = OrganizationLoginCacheUtil.getLoginConfigXMLFromCache(context, login)
                if (configFile != null) {
                    login.applyConfig(configFile, language)
                }
            } else {
                login.applyConfig(context, configurationInformation, language)
            }

            // The cached legacy theme is applied only when the JSON config is missing or carries
            // no theme of its own.
            if (configurationInformation == null || !configurationInformation.hasThemeData()) {
                val theme = OrganizationLoginCacheUtil.getLoginThemeFromCache(context, login, language)
                if (theme != null) {
                    login.applyTheme(context, theme)
                }
            }

            login.loadRemoteResources(context, language, listener)
            return login
        }

        @Suppress("all")
        fun loadOrgData(
            context: Context,
            org: OrganizationLogin,
            language: String,
            listener: IOrganizationUpdateListener
        ) {
            // There are two remote paths. The IC call returns a JSON config that may include a
            // theme. Otherwise the phonebook's config file URL returns the XML config, and the
            // theme always comes from the legacy source.
            if (org.phonebookEntry.shouldLoadConfigFromIC()) {
                //Make the IC call and read the config file remotely.
                URLConfigurationWebServiceAPI.loadConfigFileFromIC(org.phonebookEntry.url,
                    org.phonebookEntry.websiteName,
                    { configurationInformation: GetLoginInformationResponse? ->
                        OrganizationLoginCacheUtil.storeLoginConfigIntoCache(
                            context,
                            org,
                            language,
                            configurationInformation
                        )
                        // The response is cached before it is applied, so the next
                        // getOrganizationLoginInstance for this language starts from it.
                        org.applyConfig(context, configurationInformation!!, language)
                        org.hasConfigData = true

                        // Without theme data, branding comes from loadLegacyThemeData, which sets
                        // hasBrandingData and notifies on its own. Together with the call below,
                        // the listener can fire twice.
                        if (!configurationInformation.hasThemeData()) {
                            loadLegacyThemeData(context, org, language, listener)
                        } else {
                            org.hasBrandingData = true
                        }

                        listener.onOrgUpdated(org)
                    }, {
                        // If the IC call fails, only the legacy theme is loaded. The config keeps
                        // whatever the cache supplied, and hasConfigData stays unset.
                        loadLegacyThemeData(context, org, language, listener)
                    })

            } else {
                val url = org.phonebookEntry.getConfigFileUrl()
                // A null or blank URL takes the else branch, which treats the org as having no
                // config.
                if (url != null && url.isNotBlank()) {
                    URLConfigurationWebServiceAPI.loadConfigFile(
                        org.phonebookEntry.getConfigFileUrl() ?: "",
                        object : URLConfigurationWebServiceAPI.ILoadingListener {
                            override fun onSuccess(configFile: LoginConfigurationFile) {
                                OrganizationLoginCacheUtil.storeLoginConfigXMLIntoCache(
                                    context,
                                    org,
                                    configFile
                                )
                                org.applyConfig(configFile, language)
                                org.hasConfigData = true
                                listener.onOrgUpdated(org)
                            }

                            // A failed download leaves the cached config in place and
                            // hasConfigData unset. The legacy theme load after this branch still
                            // runs.
                            override fun onFailure() {
                            }
                        })
                } else {
                    // With no config source, the in-memory config and both cached forms are
                    // cleared so a later cold start restores nothing stale. The config then counts
                    // as loaded.
                    org.clearConfig()
                    OrganizationLoginCacheUtil.storeLoginConfigIntoCache(
                        context,
                        org,
                        language,
                        null
                    )
                    OrganizationLoginCacheUtil.storeLoginConfigXMLIntoCache(
                        context,
                        org,
                        null
                    )
                    org.hasConfigData = true
                    listener.onOrgUpdated(org)
                }
                // Runs whether or not the config URL exists, because the XML path never supplies a
                // theme.
                loadLegacyThemeData(context, org, language, listener)
            }
        }

        private fun loadLegacyThemeData(context: Context, org: OrganizationLogin, language: String, listener: IOrganizationUpdateListener) {
            // With no legacy theme URL, the cached theme is removed and branding is marked done
            // without applying any theme.
            if (org.phonebookEntry.getLegacyThemeUrl().isNullOrBlank()) {
                OrganizationLoginCacheUtil.storeLoginThemeIntoCache(context, org, language, null)
                org.hasBrandingData = true
                listener.onOrgUpdated(org)
            } else {
                val provider = IAuthenticationComponentHostingApplication.getInstance()
                // With no hosting application nothing is loaded, and this method sends no update.
                provider?.loadLegacyThemeForServer(
                    org.phonebookEntry, true, language,
                    object : IAuthenticationComponentHostingApplication.IThemeListener {
                        override fun onThemeLoaded(theme: IPETheme) {
                            OrganizationLoginCacheUtil.storeLoginThemeIntoCache(
                                context,
                                org,
                                language,
                                theme
                            )
                            org.applyTheme(context, theme)
                            org.hasBrandingData = true
                            listener.onOrgUpdated(org)
                        }

                        // A failed theme load leaves hasBrandingData unset and sends no update.
                        override fun onThemeFailed() {
                        }
                    })
            }
        }


    }
}


/**
 * Replaces all config with the JSON response. clearOutAllInfo runs first, so features, methods and
 * support features are rebuilt rather than appended to. Banner texts and feature are set only when
 * present, and bannerType is copied whenever a banner exists.
 */
fun OrganizationLogin.applyConfig(context: Context, config: GetLoginInformationResponse, language: String) {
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

    // A theme is built only when theme settings exist and the MyChartRef component returns one;
    // otherwise loginTheme and backgroundImageUrl are not set here.
    if (config.hasThemeData()) {
        config.getThemeSettings()?.let {
            val colorProvider = ThemeColorProvider(it)
            val assetProvider = ThemeAssetProvider(it)
            val refMgrComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            val theme = refMgrComponent?.createTheme(
                language, colorProvider, assetProvider,
                StyleProvider.getPrimaryStyle(it), StyleProvider.getSecondaryStyle(it), StyleProvider.getColoredStyle(it, colorProvider))
            if (theme != null) {
                // The theme is written to the phonebook entry as well as to this login.
                phonebookEntry.theme = theme
                loginTheme = LoginTheme(context, theme)
                backgroundImageUrl = assetProvider.getAssetsDirectory() + assetProvider.getLogoUrl()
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
    clearOutAllInfo()

    // Localized banner texts and features are resolved for language right away, so the login holds
    // plain strings.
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

        // The XML banner has only a warning flag: true maps to WARNING, anything else to INFO.
        bannerType = if (banner.isWarningBanner) {
            BannerType.WARNING
        } else {
            BannerType.INFO
        }
    }

    // Unlike the JSON variant, this path adds no support features and applies no theme.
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
 * Sets only the login theme and takes the background image from the theme itself. Unlike the JSON
 * applyConfig, it leaves the phonebook entry's theme untouched.
 */
fun OrganizationLogin.applyTheme(context: Context, theme: IPETheme) {
    loginTheme = LoginTheme(context, theme)
    backgroundImageUrl = theme.backgroundImageUrl
}
