/*
 * Persists per-organization login data in a private SharedPreferences file and reads it back. It
 * keeps three kinds of entry: the JSON login configuration and the legacy theme, both keyed by org
 * id plus language, and the XML configuration file, keyed by org id alone. Each store method
 * writes its entry, or removes it when given null, and commits synchronously. Each read method
 * returns null when the entry is absent or empty; otherwise it rebuilds the object through Gson,
 * ConfigurationFileProcessor or the hosting application. A read and the write of the same kind use
 * the same key builder, so they must change together.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.annotation.SuppressLint
import android.content.Context

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils

import java.io.ByteArrayInputStream

internal class OrganizationLoginCacheUtil {
    companion object {
        /**
         * Name of the single preferences file that every read and write in this class uses.
         */
        private const val ORG_DATA_CACHE = "OrganizationLoginLoader.OrgCache"
        private const val ORG_LOGIN_CONFIG_CACHE_KEY = "OrganizationLoginLoader.OrgLoginConfigCacheKey"
        private const val ORG_LOGIN_CONFIG_XML_CACHE_KEY = "OrganizationLoginLoader.OrgLoginConfigXMLCacheKey"
        private const val ORG_LOGIN_THEME_CACHE_KEY = "OrganizationLoginLoader.OrgLoginThemeCacheKey"

        /**
         * The key is plain concatenation with no separator, e.g. org "org1" and language "en" give
         * ORG_LOGIN_CONFIG_CACHE_KEY + "org1en".
         */
        private fun getOrgLoginConfigCacheKey(orgId: String, language: String): String {
            return ORG_LOGIN_CONFIG_CACHE_KEY + orgId + language
        }

        /**
         * The XML config is not language-specific, so each org id has only one entry.
         */
        private fun getOrgLoginConfigXMLCacheKey(orgId: String): String {
            return ORG_LOGIN_CONFIG_XML_CACHE_KEY + orgId
        }

        private fun getOrgLoginThemeCacheKey(orgId: String, language: String): String {
            return ORG_LOGIN_THEME_CACHE_KEY + orgId + language
        }

        /**
         * Returns null when no entry exists or it is empty. Otherwise it deserializes the JSON
         * that storeLoginConfigIntoCache wrote for the same org and language.
         */
        fun getLoginConfigFromCache(context: Context, organizationLogin: OrganizationLogin, language: String): GetLoginInformationResponse? {
            val sysPreferences = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE)
            val cachedString: String? = sysPreferences.getString(getOrgLoginConfigCacheKey(organizationLogin.orgId, language), null)

            return if (!StringUtils.isNullOrEmpty(cachedString)) {
                GsonUtil.getGson().fromJson(cachedString, GetLoginInformationResponse::class.java)
            } else null
        }

        /**
         * The stored string is the cacheString saved by storeLoginConfigXMLIntoCache. It is parsed
         * again by feeding its bytes to ConfigurationFileProcessor.
         */
        fun getLoginConfigXMLFromCache(context: Context, organizationLogin: OrganizationLogin): LoginConfigurationFile? {
            val sysPreferences = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE)
            val cachedString: String? = sysPreferences.getString(
                getOrgLoginConfigXMLCacheKey(organizationLogin.orgId), null)

            return if (!StringUtils.isNullOrEmpty(cachedString)) {
                val configFileProcessor = ConfigurationFileProcessor()
                // The !! holds because the isNullOrEmpty check above ruled out null. Kotlin's
                // toByteArray encodes as UTF-8.
                configFileProcessor.getResponse(ByteArrayInputStream(cachedString!!.toByteArray()), null)
            } else null
        }

        /**
         * Also returns null when no hosting application instance is registered, since converting
         * the string back to a theme is left to it.
         */
        fun getLoginThemeFromCache(context: Context, organizationLogin: OrganizationLogin, language: String): IPETheme? {
            val sysPreferences = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE)
            val cachedString: String? = sysPreferences.getString(
                getOrgLoginThemeCacheKey(organizationLogin.orgId, language), null)

            return if (!StringUtils.isNullOrEmpty(cachedString)) {
                val hostingApplicationProvider = IAuthenticationComponentHostingApplication.getInstance()
                hostingApplicationProvider?.convertLegacyCacheStringToTheme(cachedString)
            } else null

        }

        /**
         * commit writes synchronously, so a read right after this call sees the new value. The
         * lint suppression covers choosing commit over apply.
         */
        @SuppressLint("ApplySharedPref")
        fun storeLoginConfigIntoCache(
            context: Context,
            organizationLogin: OrganizationLogin,
            language: String,
            config: GetLoginInformationResponse?
        ) {
            val sysPreferences = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE)
            val editor = sysPreferences.edit()

            // A null config removes the entry, so a later getLoginConfigFromCache for this org and
            // language returns null.
            if (config == null) {
                editor.remove(getOrgLoginConfigCacheKey(organizationLogin.orgId, language))
            } else {
                val dataString = GsonUtil.getGson().toJson(config)
                editor.putString(getOrgLoginConfigCacheKey(organizationLogin.orgId, language), dataString)
            }
            editor.commit()
        }

        @SuppressLint("ApplySharedPref")
        fun storeLoginConfigXMLIntoCache(
            context: Context,
            organizationLogin: OrganizationLogin,
            configFile: LoginConfigurationFile?
        ) {
            val sysPreferences = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE)
            val editor = sysPreferences.edit()

            if (configFile == null) {
                editor.remove(getOrgLoginConfigXMLCacheKey(organizationLogin.orgId))
            } else {
                // Stores the file's cacheString, which is the exact text
                // getLoginConfigXMLFromCache later reparses.
                editor.putString(
                    getOrgLoginConfigXMLCacheKey(organizationLogin.orgId),
                    configFile.cacheString
                )
            }
            editor.commit()
        }

        @SuppressLint("ApplySharedPref")
        fun storeLoginThemeIntoCache(
            context: Context,
            organizationLogin: OrganizationLogin,
            language: String,
            theme: IPETheme?
        ) {
            val sysPreferences = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE)
            val editor = sysPreferences.edit()

            if (theme == null) {
                editor.remove(getOrgLoginThemeCacheKey(organizationLogin.orgId, language))
            } else {
                val hostingApplicationProvider = IAuthenticationComponentHostingApplication.getInstance()
                // With no hosting application this is null. SharedPreferences treats putString
                // with a null value as a removal of the key.
                val legacyCacheString = hostingApplicationProvider?.getLegacyCacheStringForTheme(theme)
                editor.putString(getOrgLoginThemeCacheKey(organizationLogin.orgId, language), legacyCacheString)
            }
            editor.commit()
        }
    }
}
