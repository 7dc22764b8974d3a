/*
 * Reads and saves the free-text custom server address and the custom locale. Saving a server
 * address stores it, then picks which change broadcast, if any, to send, based on whether custom
 * server is on and how the server type changes. Saving a locale stores it and applies it to the
 * context. Other keys read and write an empty string.
 */
package epic.mychart.android.library.preferences

import android.content.Context
import com.brivitra.patientengagement.core.locales.PELocale
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.HealthLinkUtils
import epic.mychart.android.library.utilities.LocaleUtil

class TextPreference(
    key: MyChartPreference,
    titleRes: Int,
    summaryRes: Int? = null,
    defaultAvailable: Boolean = true,
    epicSubmittedAvailable: Boolean = true,
    selfSubmittedAvailable: Boolean = true): BasePreference(key, titleRes, summaryRes, defaultAvailable, epicSubmittedAvailable, selfSubmittedAvailable) {

    fun getCustomValue(): String {
        return when (key) {
            MyChartPreference.CustomServerAddress -> MyChartManager.getMyChartManager().customServerUrlValue
            MyChartPreference.CustomLocale -> HealthLinkUtils.getString("wp_key_preferences_custom_locale")
            else -> ""
        }
    }

    fun setCustomValue(context: Context, updateValue: String): String {
        return when (key) {
            MyChartPreference.CustomServerAddress -> {
                val myChartManager = MyChartManager.getMyChartManager()
                val originalValue = myChartManager.customServerUrlValue
                // Stored before any early return, so the value is kept even when no broadcast
                // follows.
                myChartManager.customServerUrlValue = updateValue

                // With custom server off, or with an address equal to the old one ignoring case,
                // nothing is broadcast.
                if (!myChartManager.isCustomServerEnabled) {
                    return myChartManager.customServerUrlValue
                }
                if (updateValue.equals(originalValue, true)) {
                    return myChartManager.customServerUrlValue
                }

                val oldCustomServerType = WebServer.getCustomServerType(originalValue)
                val newCustomServerType = WebServer.getCustomServerType(updateValue)
                // When both sides have the same type, only phonebook to phonebook, where the
                // address itself changed, sends the phonebook broadcast.
                if (oldCustomServerType == newCustomServerType) {
                    if (oldCustomServerType == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                        myChartManager.broadcastInternalPhonebookChanged(context)
                    }
                    return myChartManager.customServerUrlValue
                }
                // When neither side is phonebook, the status broadcast carries true only if the
                // new type is CUSTOM_SERVER_WEBSERVER. A switch to or from phonebook, for example
                // phonebook to webserver, sends the phonebook broadcast instead.
                if (oldCustomServerType != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK &&
                    newCustomServerType != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                    myChartManager.broadcastCustomServerStatusChanged(context, newCustomServerType == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER)
                } else {
                    myChartManager.broadcastInternalPhonebookChanged(context)
                }
                return myChartManager.customServerUrlValue
            }
            MyChartPreference.CustomLocale -> {
                // The value is stored and returned exactly as typed; only the tag handed to
                // PELocale is swapped when it matches the special case below.
                HealthLinkUtils.setString("wp_key_preferences_custom_locale", updateValue)

                val languageTag = if (updateValue.equals("zz-epic", true)) "mn-MN" else updateValue
                val peLocale: PELocale = PELocale.fromLanguageTag(languageTag)
                LocaleUtil.setLocale(peLocale)
                LocaleUtil.applyLocale(context)
                return HealthLinkUtils.getString("wp_key_preferences_custom_locale")
            }
            else -> ""
        }
    }

}
