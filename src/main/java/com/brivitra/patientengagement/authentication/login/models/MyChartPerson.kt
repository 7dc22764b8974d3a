/*
 * Holds a person's account record as Gson reads it from server JSON and exposes it through
 * IPEPerson. The display name and the photo each keep a raw serialized field and a derived value.
 * Their getters rebuild the derived value on demand, because Gson writes fields directly and skips
 * Kotlin property setters. Nickname, full name, photo, security point and URL lookups all read
 * these fields. toPersonType copies the whole object into another type, and the companion helpers
 * let callers pass a null person.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.utilities.ErrorUtil
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName

open class MyChartPerson : IPEPerson {

    @SerializedName("AccountID")
    @JvmField
    var accountId = ""

    @SerializedName("AccountIDType")
    @JvmField
    var accountIdType = IAuthenticationComponentAPI.IDType.UNKNOWN

    @SerializedName("DisplayName")
    private var _displayName: String? = null

    @SerializedName("PhotoBlobResourceTicket")
    var photoBlobResourceTicket: String? = null

    @SerializedName("Name")
    var name: String? = null

    @SerializedName("LegalName")
    var legalName = ""

    @SerializedName("EncryptedAccountID")
    var encryptedAccountId: String? = null

    /**
     * Private so that writes go through setFeatureLoadStatus, while the interface getter reads it.
     */
    @SerializedName("FeatureLoadStatus")
    private var featureLoadStatus = IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN

    @SerializedName("FeatureInformation")
    var featureInformation = AccessInformation()

    @SerializedName("ColorIndex")
    var colorIndex = 0

    // Setting the raw photo bytes also decodes them into the cached bitmap
    @SerializedName("Photo")
    private var photoData: ByteArray? = null
        set(value) {
            field = value
            value?.let {
                photo = BitmapFactory.decodeByteArray(it, 0, it.size)
            }
        }

    @SerializedName("HomeURL")
    var homeUrl = ""

    @SerializedName("AllowedServiceAreas")
    var allowedServiceAreas: List<String> = emptyList()

    /**
     * Transient, so Gson neither reads nor writes it, and toPersonType copies do not carry a
     * bitmap.
     */
    @Transient
    private var photo: Bitmap? = null

    // Lazily derived from the serialized display name; setting it updates both values
    private var displayName: String? = null
        get() {
            // Gson fills _displayName but not this backing field, so the first read sanitizes and
            // caches it.
            if (field == null) {
                _displayName?.let {
                    field = StringUtils.sanitize(it)
                }
            }
            return field
        }
        set(value) {
            val formatted = value?.let { StringUtils.sanitize(it) }
            // Writing _displayName as well keeps the new nickname in the JSON that toPersonType
            // serializes.
            _displayName = formatted
            field = formatted
        }

    override fun getNickname(): String {
        return getNickname(null, false)
    }

    override fun updateNickname(nickname: String?) {
        displayName = nickname
    }

    override fun updatePhoto(photo: Bitmap?) {
        this.photo = photo
        // Clearing the ticket marks the photo as locally replaced; setPhoto swaps the bitmap
        // without doing this.
        photoBlobResourceTicket = null
    }

    fun getPhoto(): Bitmap? {
        // Whenever raw bytes are held, they are decoded again on each call, so the returned bitmap
        // always reflects photoData; the cached bitmap is used only when there are no bytes.
        if (this.photo == null || photoData != null) {
            photoData?.let {
                this.photo = BitmapFactory.decodeByteArray(it, 0, it.size)
            }
        }
        return photo
    }

    fun setPhoto(photo: Bitmap?) {
        this.photo = photo
    }

    override fun getColor(context: Context): Int {
        ErrorUtil.reportNotImplemented()
        return Color.BLACK
    }

    override fun updateColorIndex(colorIndex: Int) {
        this.colorIndex = colorIndex
    }

    override fun getNickname(context: Context?, preferRefusalName: Boolean): String {
        // An empty server display name counts as missing, so the full name is used instead.
        var displayName = StringUtils.nullIfEmpty(this.displayName)
        if (displayName == null) { // did not get displayName from server
            displayName = getFullname()
        }

        // The refusal form needs all three: service areas, the caller's preference and a context
        // to read the resource. For example, "Ann" with areas ["A", "B"] is formatted with "Ann"
        // and "A, B"; otherwise the plain name is returned.
        return if (allowedServiceAreas.isNotEmpty() && preferRefusalName && context != null) {
            context.getString(R.string.wp_refusal_name, displayName, allowedServiceAreas.joinToString(", "))
        } else {
            displayName
        }
    }

    override fun getFullname(): String {
        // Prefers name unless it is null or empty, then falls back to legalName, which may itself
        // be empty.
        return StringUtils.nullIfEmpty(name) ?: legalName
    }

    override fun getPhoto(context: Context?, listener: IImageLoaderListener?): Bitmap? {
        return getPhoto(context, true, listener)
    }

    override fun getPhoto(context: Context?, useFallback: Boolean, listener: IImageLoaderListener?): Bitmap? {
        // Context, fallback and listener are ignored; the result comes only from the locally held
        // photo.
        return getPhoto()
    }

    override fun getTextColor(context: Context): Int {
        ErrorUtil.reportNotImplemented()
        return Color.WHITE
    }

    override fun getEncryptedIdentifier(): String {
        // A missing encrypted id becomes an empty string so the non-null interface contract holds.
        return encryptedAccountId ?: ""
    }

    override fun getFeatureLoadStatus(): IAuthenticationComponentAPI.FeatureLoadStatus {
        return featureLoadStatus
    }

    fun setFeatureLoadStatus(status: IAuthenticationComponentAPI.FeatureLoadStatus) {
        featureLoadStatus = status
    }

    override fun hasSecurityPoint(feature: String): Boolean {
        return featureInformation.featureEnabled(feature)
    }

    override fun getWebServiceUrl(urlType: UrlType?): String {
        // Only Interconnect maps to a URL; every other type, and a null type, gets an empty
        // string.
        return when (urlType) {
            UrlType.Interconnect -> homeUrl
            else -> ""
        }
    }

    override fun getIdentifier(): String {
        return accountId
    }

    override fun getAccountIdType(): IAuthenticationComponentAPI.IDType {
        return accountIdType
    }

    @Throws(JsonSyntaxException::class)
    inline fun <reified T : Any> toPersonType(type: Class<T> = T::class.java): T {
        // The Gson is chosen by this object's runtime class. The copy keeps only fields that T
        // declares under matching serialized names, and it throws JsonSyntaxException when the
        // JSON doesn't fit T.
        val gson = GsonUtil.getTypeGson(javaClass)
        return gson.fromJson(gson.toJson(this), type)
    }

    companion object {
        @JvmStatic
        fun hasAtLeastOneOf(securityPoints: Collection<String>, person: MyChartPerson?) =
            if (securityPoints.isEmpty()) {
                // An empty list never grants access. Otherwise a null person makes every check
                // false, so the result is false.
                false
            } else {
                securityPoints.any { person?.hasSecurityPoint(it) == true }
            }

        /**
         * A null securityPoint is checked as the empty feature name, and a null person yields
         * false.
         */
        @JvmStatic
        fun hasSecurityPoint(securityPoint: String?, person: IPEPerson?): Boolean =
            person?.hasSecurityPoint(securityPoint ?: "") ?: false

        @JvmStatic
        fun featureAvailable(featureBit: IFeatureBit, person: IPEUser?): Boolean {
            // Only MyChartUser carries the per-year feature sets; any other IPEUser, or null, is
            // treated as having no feature. The when has no else branch, so the compiler requires
            // a branch for every IFeatureBit subtype, and adding a new year needs a new branch
            // here.
            return if (person is MyChartUser) {
                when (featureBit) {
                    is EpicServicesAvailable2011 -> person.available2011Features.contains(featureBit)
                    is EpicServicesAvailable2012 -> person.available2012Features.contains(featureBit)
                    is EpicServicesAvailable2013 -> person.available2013Features.contains(featureBit)
                    is EpicServicesAvailable2014 -> person.available2014Features.contains(featureBit)
                    is EpicServicesAvailable2015 -> person.available2015Features.contains(featureBit)
                    is EpicServicesAvailable2016 -> person.available2016Features.contains(featureBit)
                    is EpicServicesAvailable2017 -> person.available2017Features.contains(featureBit)
                    is EpicServicesAvailable2018 -> person.available2018Features.contains(featureBit)
                    is EpicServicesAvailable2019 -> person.available2019Features.contains(featureBit)
                    is EpicServicesAvailable2020 -> person.available2020Features.contains(featureBit)
                    is EpicServicesAvailable2021 -> person.available2021Features.contains(featureBit)
                    is EpicServicesAvailable2022 -> person.available2022Features.contains(featureBit)
                    is EpicServicesAvailable2023 -> person.available2023Features.contains(featureBit)
                    is EpicServicesAvailable2024 -> person.available2024Features.contains(featureBit)
                }
            } else {
                false
            }
        }
    }
}
