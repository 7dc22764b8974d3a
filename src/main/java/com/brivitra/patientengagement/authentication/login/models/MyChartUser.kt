/*
 * Models a signed-in user as filled by Gson from the login response: account name, raw session
 * ticket, access flags, per-year feature values and the patient records. The raw ticket string is
 * wrapped into a SessionTicket on first access, and from then on reads and writes of the raw value
 * go through that ticket. Profile edits are applied to the user's own patient record first, when
 * there is one, and then to the inherited person data. getToken joins the username, ticket value
 * and encryption code into the MyChart token.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.graphics.Bitmap
import com.brivitra.patientengagement.authentication.models.SessionTicket
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPatientIndex
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.utilities.ErrorUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.google.gson.annotations.SerializedName

open class MyChartUser : MyChartPerson(), IPEUser, IPEPatientIndex {

    override fun updateColorIndex(colorIndex: Int) {
        // getPatient is null unless isPatient is true and patientData has an entry, so for other
        // users only the inherited data changes; the same holds for the nickname and photo updates
        // below.
        getPatient()?.updateColorIndex(colorIndex)
        super.updateColorIndex(colorIndex)
    }

    override fun updateNickname(nickname: String?) {
        getPatient()?.updateNickname(nickname)
        super.updateNickname(nickname)
    }

    override fun updatePhoto(bitmap: Bitmap?) {
        getPatient()?.updatePhoto(bitmap)
        super.updatePhoto(bitmap)
    }

    override fun isRestrictedToProxySubjectAccess(): Boolean = isRestrictedToProxySubjectAccess

    enum class TicketEncryptionMethod(val value: Int) {
        /**
         * Gson reads the JSON code 1 or 2 through these serialized names; value keeps the same
         * number for getEnum and for the token built in getToken.
         */
        @SerializedName("1")
        NO_ENCRYPTION(1),
        @SerializedName("2")
        AES128_ENCRYPTION(2);

        companion object {
            /**
             * Unknown codes fall back instead of throwing, so getEnum(5) returns NO_ENCRYPTION.
             */
            fun getEnum(value: Int): TicketEncryptionMethod {
                return entries.find { it.value == value } ?: NO_ENCRYPTION
            }
        }
    }

    @JvmField
    @SerializedName("AuthUsername")
    var username: String = ""

    @SerializedName("Method")
    internal var selectedEncryptionMethod: TicketEncryptionMethod = TicketEncryptionMethod.NO_ENCRYPTION
    /**
     * Built once, on first read, from the deserialized raw value. ticketIsInitializing is raised
     * during construction so the unencryptedTicketValue getter returns its backing field instead
     * of reading this ticket again, and finally clears the flag even if construction throws. A
     * null or empty raw value yields null, which lazy keeps, so later setToken calls have no
     * ticket to update. Transient keeps Gson from writing the delegate.
     */
    @delegate:Transient
    val ticket: SessionTicket? by lazy {
        try {
            ticketIsInitializing = true

            val unencryptedTicketValue = StringUtils.nullIfEmpty(unencryptedTicketValue)
                ?: return@lazy null

            SessionTicket(unencryptedTicketValue, selectedEncryptionMethod)
        } finally {
            ticketIsInitializing = false
        }
    }

    // While the ticket is being built, the raw value is read from the field instead of the ticket.
    private var ticketIsInitializing = false

    /**
     * Once the ticket exists, reads return its unencrypted value rather than the field; the setter
     * stores the field and also passes the value to any existing ticket.
     */
    @SerializedName("Ticket")
    private var unencryptedTicketValue: String? = null
        get() = when {
            ticketIsInitializing    -> field
            else                    -> ticket?.unencryptedValue
        }
        set(value) {
            field = value
            ticket?.updateTicket(value)
        }
    @SerializedName("NowContextID")
    private var nowContextId: String? = null
    @SerializedName("SSOUsernameForCache")
    var ssoUsernameForCache: String? = null
    @SerializedName("AllowedHosts")
    var allowedHosts: List<String> = ArrayList()
    @SerializedName("IsPatient")
    var isPatient: Boolean = false
    @SerializedName("IsAdmitted")
    private var isAdmitted: Boolean = false
    @SerializedName("IsCareCompanionProxy")
    private var isCareCompanionProxy = false
    @SerializedName("IsCareCompanionEnrolled")
    var isCareCompanionEnrolled: Boolean = false
        private set
    @SerializedName("IsRestrictedToProxySubject")
    private var isRestrictedToProxySubjectAccess: Boolean = false
    @SerializedName("BannerLogoFileName")
    var bannerLogoFileName: String? = null
    @SerializedName("MyChartBrandingConfigurationUrl")
    var myChartBrandingConfigurationUrl: String? = null
    /**
     * Java callers see the getter as isLaunchedForTheUserContext().
     */
    @SerializedName("LaunchedForTheUserContext")
    @get:JvmName("isLaunchedForTheUserContext")
    var launchedForTheUserContext: Boolean = false

    // Feature sets

    @SerializedName("Available2011Features")
    private var _available2011Features: Long = 0
    @SerializedName("Available2012Features")
    private var _available2012Features: Long = 0
    @SerializedName("Available2013Features")
    private var _available2013Features: Long = 0
    @SerializedName("Available2014Features")
    private var _available2014Features: Long = 0
    @SerializedName("Available2015Features")
    private var _available2015Features: Long = 0
    @SerializedName("Available2016Features")
    private var _available2016Features: Long = 0
    @SerializedName("Available2017Features")
    private var _available2017Features: Long = 0
    @SerializedName("Available2018Features")
    private var _available2018Features: Long = 0
    @SerializedName("Available2019Features")
    private var _available2019Features: Long = 0
    @SerializedName("Available2020Features")
    private var _available2020Features: Long = 0
    @SerializedName("Available2021Features")
    private var _available2021Features: Long = 0
    @SerializedName("Available2022Features")
    private var _available2022Features: Long = 0
    @SerializedName("Available2023Features")
    private var _available2023Features: Long = 0
    @SerializedName("Available2024Features")
    private var _available2024Features: Long = 0
    /**
     * Each feature set is computed on first read by passing the matching raw Long to that year's
     * toEnumSet, then cached, so changes to the raw field after the first read are not seen; all
     * fourteen years follow this pattern.
     */
    @delegate:Transient
    internal val available2011Features by lazy { EpicServicesAvailable2011.toEnumSet(_available2011Features) }
    @delegate:Transient
    internal val available2012Features by lazy { EpicServicesAvailable2012.toEnumSet(_available2012Features) }
    @delegate:Transient
    internal val available2013Features by lazy { EpicServicesAvailable2013.toEnumSet(_available2013Features) }
    @delegate:Transient
    internal val available2014Features by lazy { EpicServicesAvailable2014.toEnumSet(_available2014Features) }
    @delegate:Transient
    val available2015Features by lazy { EpicServicesAvailable2015.toEnumSet(_available2015Features) }
    @delegate:Transient
    val available2016Features by lazy { EpicServicesAvailable2016.toEnumSet(_available2016Features) }
    @delegate:Transient
    val available2017Features by lazy { EpicServicesAvailable2017.toEnumSet(_available2017Features) }
    @delegate:Transient
    val available2018Features by lazy { EpicServicesAvailable2018.toEnumSet(_available2018Features) }
    @delegate:Transient
    val available2019Features by lazy { EpicServicesAvailable2019.toEnumSet(_available2019Features) }
    @delegate:Transient
    val available2020Features by lazy { EpicServicesAvailable2020.toEnumSet(_available2020Features) }
    @delegate:Transient
    val available2021Features by lazy { EpicServicesAvailable2021.toEnumSet(_available2021Features) }
    @delegate:Transient
    val available2022Features by lazy { EpicServicesAvailable2022.toEnumSet(_available2022Features) }
    @delegate:Transient
    val available2023Features by lazy { EpicServicesAvailable2023.toEnumSet(_available2023Features) }
    @delegate:Transient
    val available2024Features by lazy { EpicServicesAvailable2024.toEnumSet(_available2024Features) }

    /**
     * getPatient and getPatientIndex use only the first entry, and only when isPatient is true.
     */
    var patientData: MutableList<MyChartPatient> = ArrayList()

    /**
     * Returns null when no Application component API is registered or it has no default locale.
     */
    override fun getCommandLocaleString(): String? {
        val applicationInfo =
            ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        return applicationInfo?.getDefaultLocale()?.getLocaleString()
    }

    override fun getUsername(): String = username

    /**
     * Falls back to an empty string when the component or its identifier is missing.
     */
    override fun getDeviceID(): String {
        val applicationInfo =
            ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        return applicationInfo?.getDeviceIdentifier() ?: ""
    }

    /**
     * Uses the patient's full name unless there is no patient or nullIfEmpty returns null for it,
     * then legalName.
     */
    override fun getFullname(): String =
        StringUtils.nullIfEmpty(getPatient()?.fullname) ?: legalName

    override fun isTimeout(): Boolean {
        ErrorUtil.reportNotImplemented()
        return false
    }

    /**
     * Only TokenType.MyChart yields a value, joined with colons: username "user1", ticket value
     * "abc" and AES128_ENCRYPTION give "user1:abc:2". Any other type, or no ticket, gives an empty
     * string.
     */
    override fun getToken(tokenType: TokenType): String {
        ticket ?: return ""

        return when (tokenType) {
            TokenType.MyChart -> {
                if (ticket != null) "$username:${ticket!!.value}:${ticket!!.encryptionMethod.value}" else ""
            }
            else -> {""}
        }
    }

    /**
     * tokenType is ignored; the token goes into the existing ticket, and nothing happens when
     * ticket is null.
     */
    override fun setToken(token: String, tokenType: TokenType) {
        ticket?.updateTicket(token)
    }

    /**
     * 0 points at the first patientData entry, the one getPatient returns; -1 means the user is
     * not a patient.
     */
    override fun getPatientIndex(): Int = if (isPatient) 0 else -1

    override fun getPatient(): IPEPatient? = if (isPatient) patientData.firstOrNull() else null

}
