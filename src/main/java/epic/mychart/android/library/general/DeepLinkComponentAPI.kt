/*
 * Implements the shared deep link interface by wrapping each link string, or a foreign IDeepLink,
 * in a DeepLink and handing it to DeepLinkManager. DeepLinkManager records it as the last link
 * and, before login, keeps it as pending. launchDeepLink attaches the caller's params and options
 * and can switch the active person first. Access results are translated from the app's
 * AccessResult to ComponentAccessResult.
 */
package epic.mychart.android.library.general

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.session.IPEPerson

/**
 * The deep link component: parses, checks and opens deep links through [DeepLinkManager] and
 * [DeepLinkHelper].
 */
class DeepLinkComponentAPI : IDeepLinkComponentAPI {
    /**
     * Goes straight to DeepLinkHelper, so neither the last nor the pending link is recorded.
     */
    override fun buildDeepLinkIntent(link: String, context: Context): Intent? =
        DeepLinkHelper.buildIntent(DeepLink(link), context)

    /**
     * Only the pending link is dropped; the last link url stays, unlike in resetDeepLinkState.
     */
    override fun clearPendingDeepLink() {
        DeepLinkManager.pendingDeepLink = null
    }

    /**
     * Any other result, such as UNSUPPORTED_FEATURE, comes back as UNKNOWN_ERROR.
     */
    override fun checkDeepLinkAccess(identifier: String, person: IPEPerson?): ComponentAccessResult =
        when (DeepLinkManager.checkAccess(DeepLink(identifier), person)) {
            AccessResult.ACCESS_ALLOWED -> ComponentAccessResult.ACCESS_ALLOWED
            AccessResult.NOT_AUTHENTICATED -> ComponentAccessResult.NOT_AUTHENTICATED
            AccessResult.MISSING_SECURITY -> ComponentAccessResult.MISSING_SECURITY
            else -> ComponentAccessResult.UNKNOWN_ERROR
        }

    /**
     * Parameters are URL-encoded into the query under the app's own scheme.
     */
    override fun createDeepLink(featureIdentifier: DeepLinkFeatureIdentifier, parameters: Map<String, String>?): IDeepLink =
        DeepLinkManager.createDeepLink(DeepLinkManager.SCHEME, featureIdentifier, parameters)

    override fun createDeepLinkWithFlag(featureIdentifier: DeepLinkFeatureIdentifier, parameters: Map<String, String>?, flag: Boolean?): IDeepLink =
        createDeepLink(featureIdentifier, parameters)

    override fun getCurrentDeepLink(): IDeepLink? = DeepLinkManager.pendingDeepLink

    override fun getLastDeepLink(): String? = DeepLinkManager.lastDeepLink

    /**
     * Null when no link is waiting for login.
     */
    override fun getPendingDeepLinkUrl(): String? = DeepLinkManager.pendingDeepLink?.url

    override fun handleDeepLink(context: Context, link: String): Boolean =
        DeepLinkManager.handleDeepLink(context, DeepLink(link))

    /**
     * With [DeepLinkOption.SwitchPersonContext], the person given as [DeepLinkParam.WprId] becomes the
     * active person before the link opens.
     */
    override fun launchDeepLink(
        context: Context,
        link: String,
        parameters: Map<DeepLinkParam, Any>?,
        options: Set<DeepLinkOption>?
    ): Boolean {
        val deepLink = DeepLink(link)
        // Params and options go onto the link before it is handled, so they travel with it if it
        // is kept as the pending link.
        parameters?.let { deepLink.params.putAll(it) }
        options?.let { deepLink.deepLinkOptions.addAll(it) }
        // The switch runs before handling so that the intent is built under the new person. With
        // no logged-in user the switch is skipped and the link is only stored as pending.
        if (options?.contains(DeepLinkOption.SwitchPersonContext) == true) {
            val person = WPUser.getPersonById(parameters?.get(DeepLinkParam.WprId)?.toString())
            // Only a patient record can be switched to; any other person type, or no match for the
            // id, leaves the context unchanged.
            if (person is WPPatient) {
                WPUser.currentUserOrNull?.switchToProxyContext(context, person.getPatientIndex(), false)
            }
        }
        return DeepLinkManager.handleDeepLink(context, deepLink)
    }

    /**
     * With no options the person switch never happens.
     */
    override fun handleDeepLinkWithParams(context: Context, link: String, parameters: Map<DeepLinkParam, Any>?): Boolean =
        launchDeepLink(context, link, parameters, null)

    /**
     * DeepLinkManager.launchDeepLink has no login check, so a link that cannot be built returns
     * false and is never kept as pending.
     */
    override fun navigateToDeepLink(context: Context, deepLink: IDeepLink, code: Int, fragment: Fragment?): Boolean =
        DeepLinkManager.launchDeepLink(context, toDeepLink(deepLink), code, fragment)

    override fun parseDeepLink(uri: Uri): IDeepLink = DeepLink(uri.toString())

    override fun resetDeepLinkState() {
        DeepLinkManager.pendingDeepLink = null
        DeepLinkManager.lastDeepLink = null
    }

    override fun tryOpenDeepLink(context: Context, deepLink: IDeepLink): Boolean =
        DeepLinkManager.handleDeepLink(context, toDeepLink(deepLink))

    /**
     * A foreign IDeepLink is rebuilt from its url with its params and options copied; a DeepLink
     * passes through as the same object.
     */
    private fun toDeepLink(deepLink: IDeepLink): DeepLink =
        deepLink as? DeepLink ?: DeepLink(deepLink.url).also {
            it.params.putAll(deepLink.params)
            it.deepLinkOptions.addAll(deepLink.deepLinkOptions)
        }
}
