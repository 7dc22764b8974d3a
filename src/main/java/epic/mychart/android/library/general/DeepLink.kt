package epic.mychart.android.library.general

import android.net.Uri
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType

/**
 * A link into the app, "scheme://feature?name=value…", or a web link. The feature is what follows
 * the scheme up to the query; the query gives the parameters.
 */
class DeepLink @JvmOverloads constructor(
    private val linkUrl: String,
    private val linkContext: DeepLinkContext? = null,
    extraParameters: Map<String, Any?>? = null
) : IDeepLink, IWPDeepLink {
    private val params: HashMap<DeepLinkParam, Any> = HashMap()
    private val options: HashSet<DeepLinkOption> = HashSet()

    private val uri: Uri
        get() = Uri.parse(linkUrl)

    private val isWebLink: Boolean
        get() = uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)

    /**
     * The feature the link names, or null for a web link.
     */
    val feature: String? =
        if (isWebLink || uri.isOpaque) null else ((uri.authority ?: "") + (uri.path ?: "")).trim('/').ifEmpty { null }

    /**
     * The parameters of the link's query, then those given with it.
     */
    val parameters: MutableMap<String, Any?> = LinkedHashMap<String, Any?>().also { map ->
        if (!uri.isOpaque) {
            // A repeated name keeps only its first value, so "?a=1&a=2" gives a="1". Values come
            // back decoded.
            uri.queryParameterNames.forEach { map[it] = uri.getQueryParameter(it) }
        }
        // Extra parameters are added last, so one with the same name as a query parameter replaces
        // its value but keeps its position in the map.
        extraParameters?.let { map.putAll(it) }
    }

    val isValid: Boolean
        get() = !uri.scheme.isNullOrEmpty() && (isWebLink || feature != null)

    /**
     * A web link to a page of the current user's server.
     */
    val isInternal: Boolean
        get() = isWebLink && uri.host != null &&
            uri.host.equals(WebServer.currentServer?.url?.let { Uri.parse(it).host }, ignoreCase = true)

    /**
     * A web link to another site.
     */
    val isExternal: Boolean
        get() = isWebLink && !isInternal

    val webDeepLink: IWPDeepLink
        get() = this

    override fun getUrl(): String = linkUrl

    override fun getParams(): MutableMap<DeepLinkParam, Any> = params

    override fun getDeepLinkOptions(): MutableCollection<DeepLinkOption> = options

    /**
     * Where the link came from, if known.
     */
    fun getContext(): DeepLinkContext? = linkContext

    fun getFeatureType(): BaseFeatureType = DeepLinkHelper.resolveFeatureType(this)

    companion object {
        // From another implementation only the url carries over; its params and options are not
        // copied, unlike in DeepLinkComponentAPI.toDeepLink.
        @JvmStatic
        fun fromWebDeepLink(webDeepLink: IWPDeepLink): DeepLink = webDeepLink as? DeepLink ?: DeepLink(webDeepLink.url)
    }
}
