package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme

internal class OrganizationLoginLoader {

    companion object {

        fun getOrganizationLoginInstance(
            context: Context,
            phonebook: IPEPhonebookEntry,
            language: String,
            listener: IOrganizationUpdateListener
        ): OrganizationLogin {

            // Built from cached data first so callers get a usable login at once;
            // loadRemoteResources then refreshes it through listener.
            val login = OrganizationLogin(phonebook, false)

            val configurationInformation =
                OrganizationLoginCacheUtil.getLoginConfigFromCache(context, login, language)
            // The cached JSON config wins; the cached XML config file is only consulted when no
            // JSON config exists.
            if (configurationInformation == null) {
                val configFile = OrganizationLoginCacheUtil.getLoginConfigXMLFromCache(context, login)
                if (configFile != null) {
                    applyConfig(login, configFile, language)
                }
            } else {
                applyConfig(login, context, configurationInformation, language)
            }

            // The cached legacy theme only fills in when the config carries no theme data.
            if (configurationInformation == null || !configurationInformation.hasThemeData()) {
                val theme = OrganizationLoginCacheUtil.getLoginThemeFromCache(context, login, language)
                if (theme != null) {
                    applyTheme(login, context, theme)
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
            // Both branches store what they fetch before applying it, so the next
            // getOrganizationLoginInstance starts from that data.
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
                        applyConfig(org, context, configurationInformation!!, language)
                        org.hasConfigData = true

                        // Without theme data in the response, branding comes from the legacy
                        // theme, so onOrgUpdated can fire from there and again below.
                        if (!configurationInformation.hasThemeData()) {
                            loadLegacyThemeData(context, org, language, listener)
                        } else {
                            org.hasBrandingData = true
                        }

                        listener.onOrgUpdated(org)
                    }, {
                        // On failure the cached config and hasConfigData stay as they were, but
                        // the legacy theme is still fetched.
                        loadLegacyThemeData(context, org, language, listener)
                    })

            } else {
                val url = org.phonebookEntry.getConfigFileUrl()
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
                                applyConfig(org, configFile, language)
                                org.hasConfigData = true
                                listener.onOrgUpdated(org)
                            }

                            // A failed config file load leaves the cached config and hasConfigData
                            // untouched.
                            override fun onFailure() {
                            }
                        })
                } else {
                    // No config source: clear both cached configs and mark config as loaded, since
                    // there is nothing to wait for.
                    clearConfig(org)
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
                // Started in both branches without waiting for onSuccess, so theme and config load
                // independently.
                loadLegacyThemeData(context, org, language, listener)
            }
        }

        private fun loadLegacyThemeData(context: Context, org: OrganizationLogin, language: String, listener: IOrganizationUpdateListener) {
            // No legacy theme URL means nothing to load: drop the cached theme and mark branding
            // complete.
            if (org.phonebookEntry.getLegacyThemeUrl().isNullOrBlank()) {
                OrganizationLoginCacheUtil.storeLoginThemeIntoCache(context, org, language, null)
                org.hasBrandingData = true
                listener.onOrgUpdated(org)
            } else {
                val provider = IAuthenticationComponentHostingApplication.getInstance()
                // With no hosting application, or on onThemeFailed, hasBrandingData stays false
                // and the cached theme is kept.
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
                            applyTheme(org, context, theme)
                            org.hasBrandingData = true
                            listener.onOrgUpdated(org)
                        }

                        override fun onThemeFailed() {
                        }
                    })
            }
        }


    }
}
