/*
 * Fetches, caches and returns the list of organization servers (the phonebook) shown before login,
 * choosing between a custom phonebook URL, a single preset first server, or a network fetch. The
 * network path first asks a cache web service using the last-modified date stored for the standard
 * URL. If the service reports the cache as valid, the phonebook comes from memory or the local
 * database. Otherwise the returned XML is split into per-server fragments, saved and reloaded.
 * When that fails, the standard XML is downloaded directly, with a secondary host tried after the
 * primary, and a still-valid cached phonebook used last. The in-memory copy, the database set by
 * init and the current-URL preference are shared; the current URL decides which database entries
 * getCachedPhonebook reads.
 */
package epic.mychart.android.library.prelogin.phonebook

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor
import epic.mychart.android.library.customobjects.CustomObject
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.customobjects.WebServerCollection
import epic.mychart.android.library.preferences.PhonebookEntry
import epic.mychart.android.library.prelogin.OrgSelectionHelper
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.CustomAsyncTask
import epic.mychart.android.library.utilities.CustomAsyncTaskListener
import epic.mychart.android.library.utilities.PreferenceUtils
import epic.mychart.android.library.utilities.XmlUtil
import java.io.StringReader
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Handles fetching phone book xml file, parsing it and validating and caching it.
 * */
object PhonebookCache {

    /**
     * Holds the URL whose database entries are the current phonebook. It is cleared after a direct
     * download, so the in-memory list is then the only copy.
     */
    private const val PREF_KEY_CURRENT_URL = "PHONEBOOK_CACHE_CURRENT_URL"

    /**
     * The SupervisorJob is a child of the process lifecycle job, so one failed launch does not
     * cancel the others, and all of them end with the process scope.
     */
    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob(ProcessLifecycleOwner.get().lifecycleScope.coroutineContext.job),
    )
    /**
     * Stays null until init succeeds. With no database the stored date is empty, a non-valid cache
     * response throws in processResponse, and getCachedPhonebook can only return the in-memory
     * value.
     */
    private var database: PhonebookDatabase? = null
    /**
     * Setting this to null forces the next getCachedPhonebook call to rebuild it from the
     * database.
     */
    private var cachedPhonebook: WebServerCollection? = null

    @JvmStatic
    fun init(application: Application) {
        // A failure here is only printed, so the cache keeps working without a database.
        try {
            database = PhonebookDatabase(application)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The callback may run synchronously on the caller's thread (first-server branch, or a null
     * URL reaching loadFromServer) or later from the IO scope. A custom phonebook takes priority
     * over a first server, and that first server is then merged into the downloaded list.
     */
    @JvmStatic
    fun getPhonebook(context: Context?, getPhonebookCallback: PhonebookCallback) {
        val firstServer = WebServer.getFirstServer(context)

        val comp = getApplicationComponentAPI()
        val isLoggedIn = comp != null && comp.isUserFullyAuthenticated

        if (WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            val customServerUrl = PreferenceUtils.readString(MyChartManager.sPrefKeyCustomServerUrl)
            loadFromServer(customServerUrl, getPhonebookCallback, firstServer)
        } else if (firstServer != null) {
            val newPhoneBook = WebServerCollection(1).apply { getServers().add(firstServer) }
            OrgSelectionHelper.selectOrg(firstServer.orgId)
            getPhonebookCallback.onGetPhonebook(newPhoneBook, isUpToDate = false)
        } else {
            // Logged-in users follow the phonebook URL saved in preferences; everyone else uses
            // the default primary service and file.
            if (isLoggedIn) {
                scope.launch {
                    loadPhonebookFromPrefs(getPhonebookCallback)
                }
            } else {
                val cacheServiceUrl = "https://phonebook-primary.example/mychart/web/Phonebook/GetPhonebook"
                val standardUrl = "https://phonebook-primary.example/mychart/orginfo.xml"
                scope.launch {
                    fetchPhonebook(
                        cacheServiceUrl = cacheServiceUrl,
                        standardUrl = standardUrl,
                        filename = "orginfo.xml",
                        callback = getPhonebookCallback,
                    )
                }
            }
        }
    }

    private suspend fun fetchPhonebook(
        cacheServiceUrl: String,
        standardUrl: String,
        filename: String,
        callback: PhonebookCallback,
    ) {
        // True whenever the standard URL differs from the remembered one, including when no URL is
        // remembered yet.
        val newURL = standardUrl != getCurrentUrl()
        val lastModifiedDate = getDatabase()?.getLastModified(standardUrl) ?: ""

        // The full cacheServiceUrl goes in as the path, giving e.g.
        // cacheServiceUrl?date=<lastModified>&filename=orginfo.xml. An empty date is sent when nothing is
        // stored.
        val urlString = Uri.Builder().apply {
            encodedPath(cacheServiceUrl)
            appendQueryParameter("date", lastModifiedDate)
            appendQueryParameter("filename", filename)
        }.build().toString()

        // A null here covers both a web service error and a completed call with no result; either
        // falls back to downloading the standard XML directly.
        val response = requestPhonebook(urlString)
        if (response == null) {
            loadFromServer(standardUrl, callback, null)
            return
        }

        // Any exception, including those processResponse throws when the database or the cached
        // copy is missing, wipes the entries for this URL before the direct download.
        try {
            val receivedOrgIdMapping = response.getOrgIdMappings()
            onParsedMap(receivedOrgIdMapping)

            val phonebook = processResponse(response, standardUrl, newURL)
            callback.onGetPhonebook(phonebook, response.isCacheValid(), newURL)
        } catch (error: Exception) {
            clearIfCurrentUrl(standardUrl)
            loadFromServer(standardUrl, callback, null)
        }
    }

    /**
     * Drops the in-memory phonebook and the stored entries for [url],
     * and forgets the current URL if it is [url].
     */
    @JvmStatic
    suspend fun clearIfCurrentUrl(url: String?) {
        cachedPhonebook = null
        getDatabase()?.clear(url)
        if (url == getCurrentUrl()) {
            setCurrentUrl(null)
        }
    }

    private fun onParsedMap(receivedOrgIdMapping: Map<String, String>) {}

    /**
     * If the service says the cache is valid and the URL changed, memory is dropped and the
     * current URL switched, so the reload reads the new URL's database entries. For example, with
     * current X and standard Y, entries for Y are loaded. Otherwise the XML is saved under the URL
     * and reloaded from the database.
     */
    private suspend fun processResponse(
        response: GetPhonebookResponse,
        phoneBookCacheUrl: String,
        newUrl: Boolean,
    ): WebServerCollection {
        if (response.isCacheValid()) {
            if (newUrl) {
                setCachedPhonebook(null)
                setCurrentUrl(phoneBookCacheUrl)
            }
            return getCachedPhonebook() ?: throw Exception("Cached phonebook is null despite cache being valid")
        }

        val db = getDatabase() ?: throw Exception("Unexpected SQLLite error")
        // The current URL is set before saving, so the reload below reads the entries written for
        // this URL.
        setCurrentUrl(phoneBookCacheUrl)

        // A null XML skips the save, and the reload then returns whatever is already stored for
        // the URL.
        parseWebServers(response.getPhonebookXml())?.let { newServers ->
            db.save(
                phoneBookCacheUrl,
                newServers,
                response.getLastModified(),
                response.isComplete(),
            )
        }

        setCachedPhonebook(null)
        return getCachedPhonebook()
            ?: throw Exception("Cached phonebook is null after parsing")
    }

    /**
     * Suspends until one of the two listeners resumes the continuation; an error resumes with null
     * instead of throwing.
     */
    private suspend fun requestPhonebook(urlString: String): GetPhonebookResponse? = suspendCoroutine { continuation ->
        val service = WebService<GetPhonebookResponse>(true).apply {
            setUrl(urlString)
            setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            setRequestProcessor(WebProcessorProvider.getProcessor(RequestFormat.Get))
            setResponseProcessor(MyChartJsonResponseProcessor(GetPhonebookResponse::class.java, null))
        }
        service.setCompleteListener(WebServiceResponseListener(continuation))
            .setErrorListener(WebServiceErrorListener(continuation))
            .run()
    }

    private fun loadFromServer(
        url: String?,
        callback: PhonebookCallback,
        firstServer: WebServer?,
    ) {
        // A null URL yields an empty phonebook rather than an error.
        if (url == null) {
            callback.onGetPhonebook(WebServerCollection(), isUpToDate = false)
            return
        }

        CustomAsyncTask(
            UrlFetchListener(
                server = firstServer,
                callback = callback,
                url = url,
            ),
        ).executeRequest(url, 500)
    }

    private suspend fun loadPhonebookFromPrefs(callback: PhonebookCallback) {
        // A blank saved URL falls back to the first phonebook entry's URL.
        val phonebookUrl = PreferenceUtils.readString(MyChartManager.sPrefKeyPhoneBook).ifBlank {
            PhonebookEntry.getFirstUrl()
        }

        // Takes the text after the last slash, so ".../orginfo-qa.xml" gives "orginfo-qa.xml".
        // With no slash, lastIndexOf returns -1 and the whole string is used.
        val filename = phonebookUrl.substring(phonebookUrl.lastIndexOf('/') + 1)

        // Only the three known file names go through a cache service; the dev and QA files share
        // one, and any other name is downloaded directly.
        when (filename) {
            "orginfo.xml" -> fetchPhonebook(
                cacheServiceUrl = "https://phonebook-primary.example/mychart/web/Phonebook/GetPhonebook",
                standardUrl = phonebookUrl,
                filename = filename,
                callback = callback,
            )

            "orginfo-dev.xml", "orginfo-qa.xml" -> fetchPhonebook(
                cacheServiceUrl = "https://phonebook-qa.example/PhonebookCache/Phonebook/GetPhonebook",
                standardUrl = phonebookUrl,
                filename = filename,
                callback = callback,
            )

            else -> loadFromServer(phonebookUrl, callback, null)
        }
    }

    private fun setCurrentUrl(url: String?) {
        PreferenceUtils.putString(PREF_KEY_CURRENT_URL, url)
    }

    private fun getCurrentUrl(): String? = PreferenceUtils.getString(PREF_KEY_CURRENT_URL, null)

    /**
     * Returns the phonebook held in memory, or loads it from the local database
     * for the current phonebook URL stored in shared prefs.
     * */
    @JvmStatic
    fun getCachedPhonebook(): WebServerCollection? {
        // Memory is checked first, so the database is read only after the in-memory copy has been
        // cleared.
        cachedPhonebook?.let { return it }

        val currentUrl = getCurrentUrl() ?: return null

        // Blocks the calling thread for at most one second. On timeout or with no database, the
        // in-memory value is returned unchanged.
        val servers = runBlocking {
            withTimeoutOrNull(1_000L) {
                getDatabase()?.loadWebServers(currentUrl)
            }
        } ?: return cachedPhonebook

        // The stored fragments are joined inside one wrapper element so XmlUtil can parse them as
        // a single collection; two saved WebServer fragments become one document with two
        // children.
        cachedPhonebook = XmlUtil.parseCollection(
            "<ArrayOfWebserver>" + servers.joinToString("") + "</ArrayOfWebserver>",
            "WebServer",
            WebServer::class.java,
        )

        val comp = getApplicationComponentAPI()
        if (comp != null && comp.isUserFullyAuthenticated) {
            val phonebook = cachedPhonebook?.getServers() ?: return cachedPhonebook
            phonebook.size
            servers.size
        }

        return cachedPhonebook
    }

    @JvmStatic
    fun setCachedPhonebook(value: WebServerCollection?) {
        cachedPhonebook = value
    }

    private inline fun getDatabase(): PhonebookDatabase? = database

    /**
     * Parses a phonebook XML string into a map keyed by `orgId`.
     *
     * Goes through the xml parsing, it starts looking for `<WebServer>`. Once found it
     * starts tracking the xml fragment, until the closing `</WebServer>` has been found.
     *
     * Each `<WebServer>` element is extracted separately and stored as a standalone XML string.
     *
     * @param xml The phonebook XML to parse.
     * @return A map of `orgId` to the raw `<WebServer>` XML fragment,
     * or null if [xml] is null.
     * @throws Exception if a `<WebServer>` element lacks an `orgId`.
     */
    @Throws(Exception::class)
    fun parseWebServers(xml: String?): MutableMap<String, String>? {
        if (xml == null) return null

        val servers = mutableMapOf<String, String>()

        // A new parser is created on every call, so no parser state is shared between calls.
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(StringReader(xml))

        var inServer = false
        var orgId: String? = null
        val serverXmlBuilder = StringBuilder()

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // For TEXT events the name is null; it is only used in the tag branches.
            val tag = parser.name

            when (event) {
                XmlPullParser.START_TAG -> {
                    if (tag.equals("webserver", ignoreCase = true)) {
                        // The buffer is reset at each WebServer start, so text outside a WebServer
                        // element is never captured.
                        serverXmlBuilder.setLength(0)
                        inServer = true
                    }

                    if (inServer) {
                        // Tags are rebuilt from their names only, so attributes are not kept:
                        // <WebServer id="x"> is stored as <WebServer>.
                        serverXmlBuilder.append("<$tag>")
                        // Capture orgId
                        if (tag.equals("orgId", ignoreCase = true)) {
                            parser.next() // FIXME: THIS CAN CAUSE INVALID XML
                            // The orgId text is read here, so the TEXT branch never sees it. For
                            // an empty <orgId/>, the next event is END_TAG, whose text is null,
                            // and parsing throws.
                            orgId = parser.text
                            if (orgId == null) throw Exception("orgID cannot be null")
                            serverXmlBuilder.append(orgId)
                        }
                    }
                }

                XmlPullParser.TEXT -> {
                    if (inServer) {
                        // The parser has already decoded entities in TEXT, so "&" is escaped again
                        // to keep the fragment parseable; "A & B" is stored as "A &amp; B". Only
                        // "&" is re-escaped.
                        val safeEncoded = parser.text.replace("&", "&amp;")
                        serverXmlBuilder.append(safeEncoded)
                    }
                }

                XmlPullParser.END_TAG -> {
                    if (inServer) {
                        serverXmlBuilder.append("</$tag>")

                        if (tag.equals("webserver", ignoreCase = true)) {
                            // A server with no orgId throws, because orgId is reset after each
                            // server. A later server with the same orgId overwrites the earlier
                            // fragment.
                            servers[orgId ?: throw Exception("orgID cannot be null")] =
                                serverXmlBuilder.toString()
                            orgId = null
                            inServer = false
                        }
                    }
                }
            }
            // Whitespace between tags arrives as TEXT events and is copied into the fragment as
            // well.
            event = parser.next()
        }

        // Returns an empty map when the XML has no WebServer elements.
        return servers
    }

    /**
     * isUpToDate is true only for a valid cache response or a fallback to the cached copy. The
     * third flag is passed only by fetchPhonebook; other calls leave it false.
     */
    interface PhonebookCallback {
        fun onGetPhonebook(phonebook: WebServerCollection, isUpToDate: Boolean, phoneBookCacheUrlIsNew: Boolean = false)
        fun onError(error: CustomObject)
    }

    /**
     * Receives the result of a direct XML download and supplies a fallback when the download
     * fails.
     */
    class UrlFetchListener(
        private val server: WebServer?,
        private val callback: PhonebookCallback,
        private val url: String,
    ) : CustomAsyncTaskListener<String> {
        override fun onTaskFailed(info: CustomObject) {
            // The case-insensitive match limits the retry to the primary file. The secondary URL
            // does not match it, so a second failure stops here.
            if (url.equals(other = "https://phonebook-primary.example/mychart/orginfo.xml", ignoreCase = true)) {
                loadFromServer("https://phonebook-secondary.example/mychart/orginfo.xml", callback, server)
                return
            }

            // A fallback cached copy is reported as up to date, but only if isValid accepts it.
            val filteredPhonebook = getCachedPhonebook()?.takeIf { it.isValid() }
            if (filteredPhonebook != null) {
                callback.onGetPhonebook(filteredPhonebook, isUpToDate = true)
            } else {
                callback.onError(info)
            }
        }

        /**
         * A null body or unparsable XML goes through onTaskFailed, so a bad primary response still
         * tries the secondary host.
         */
        override fun onTaskComplete(result: String?) {
            val phonebook = XmlUtil.parseCollection(result, "WebServer", WebServer::class.java)

            if (result != null && phonebook != null) {
                onParsedMap(phonebook.getOrgIdMappings())

                // The first server replaces any downloaded server whose orgId matches, ignoring
                // case, and is added at the end of the list.
                server?.let { newServer ->
                    phonebook.getServers().removeIf { webServer: WebServer ->
                        webServer.orgId.equals(newServer.orgId, ignoreCase = true)
                    }
                    phonebook.getServers().add(newServer)
                }

                setCachedPhonebook(phonebook)
                // The downloaded list lives only in memory. Clearing the current URL keeps a later
                // reload from reading an older URL's database entries.
                setCurrentUrl(null)
                callback.onGetPhonebook(phonebook, isUpToDate = false)
            } else {
                onTaskFailed(CustomObject())
            }
        }
    }

    /**
     * Resumes the suspended requestPhonebook call with the web service result, which may be null.
     */
    class WebServiceResponseListener(private val continuation: Continuation<GetPhonebookResponse?>) :
        OnWebServiceCompleteListener<GetPhonebookResponse> {
        override fun onWebServiceComplete(result: GetPhonebookResponse?) {
            onResponse(result)
        }

        fun onResponse(response: GetPhonebookResponse?) {
            continuation.resume(response)
        }
    }

    /**
     * Resumes with null, which fetchPhonebook treats as a signal to download the XML directly.
     */
    class WebServiceErrorListener(private val continuation: Continuation<GetPhonebookResponse?>) :
        OnWebServiceErrorListener {
        override fun onWebServiceError(e: WebServiceFailedException?) {
            continuation.resume(null)
        }
    }
}
