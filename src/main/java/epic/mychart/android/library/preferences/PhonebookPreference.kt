/*
 * Backs the internal phonebook picker. The options and the fallback value both come from the org
 * info servers, and the chosen URL is stored under the phonebook preference key. Saving it
 * broadcasts the change. Keys other than InternalPhonebook get an empty string or an empty list.
 */
package epic.mychart.android.library.preferences

import android.content.Context
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.utilities.HealthLinkUtils

class PhonebookPreference(
    key: MyChartPreference,
    titleRes: Int,
    summaryRes: Int? = null,
    defaultAvailable: Boolean = true,
    epicSubmittedAvailable: Boolean = true,
    selfSubmittedAvailable: Boolean = true): BasePreference(key, titleRes, summaryRes, defaultAvailable, epicSubmittedAvailable, selfSubmittedAvailable) {

    /**
     * A blank stored value falls back to the first org info server's URL.
     */
    fun getPhonebookValue(): String {
        return when (key) {
            MyChartPreference.InternalPhonebook -> {
                val phoneBookUrlValue = HealthLinkUtils.getString(MyChartManager.sPrefKeyPhoneBook)
                if (phoneBookUrlValue.isBlank()) {
                    // first() needs at least one org info server; an empty list throws
                    // NoSuchElementException.
                    MyChartPreferenceSections.getOrgInfoServers().first().url
                } else {
                    phoneBookUrlValue
                }
            }
            else -> ""
        }
    }

    /**
     * Each option is a (name, url) pair, in the order of the org info servers.
     */
    fun getPhonebookOptions(): List<Pair<String, String>> {
        return when (key) {
            MyChartPreference.InternalPhonebook -> {
                MyChartPreferenceSections.getOrgInfoServers().map { Pair(it.name, it.url)}
            }
            else -> listOf()
        }
    }

    /**
     * Stores the value, broadcasts the change with the given context, then returns the value read
     * back from storage rather than updateValue.
     */
    fun setPhonebookValue(context: Context, updateValue: String): String {
        return when (key) {
            MyChartPreference.InternalPhonebook -> {
                HealthLinkUtils.setString(MyChartManager.sPrefKeyPhoneBook, updateValue)
                MyChartManager.getMyChartManager().broadcastInternalPhonebookChanged(context)
                HealthLinkUtils.getString(MyChartManager.sPrefKeyPhoneBook)
            }
            else -> ""
        }
    }

}
