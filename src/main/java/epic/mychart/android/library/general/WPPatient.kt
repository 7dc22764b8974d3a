package epic.mychart.android.library.general

import android.content.Context
import android.graphics.Bitmap

import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.utilities.DateUtil
import com.brivitra.patientengagement.core.utilities.takeIfFalse

import epic.mychart.android.library.alerts.AlertCache
import epic.mychart.android.library.api.interfaces.IWPPatient
import epic.mychart.android.library.api.interfaces.IWPPersonPhotoListener

/**
 * WebPatient implementation of [MyChartPatient], which implements the public [IWPPatient] interface
 */
class WPPatient : MyChartPatient(), IWPPatient {
    companion object PatientCompanion {
        @JvmStatic
        val allPatients: List<WPPatient?>
            /**
             * Retrieves a list of all patients available for the current user, if any.
             * @return List of patients in the current user's patient group (empty list if none)
             */
            get() = WPUser.currentUserOrNull?.patientList ?: emptyList()

        /**
         * Gets the index of the specified patient within the overall list of patients in the group for the current user.
         *
         * @param patient Patient object
         * @return Index of the patient in the list, or 0 if not in list.
         */
        @JvmStatic
        fun indexOfPatient(patient: IPEPatient): Int {
            // indexOf returns -1 for a patient not in the list; coercing maps that to 0, so an
            // unknown patient reads as the first one. The match uses equals, so any IPEPatient
            // with the same identifier counts.
            return allPatients.indexOf<Any?>(patient).coerceAtLeast(0)
        }
    }

    /**
     * True for the patient whose context an OAuth token login was redeemed for.
     */
    var isContextForRedeemedOauthToken: Boolean = false

    /**
     * Gets the patient identifier of this patient that can be used for web requests.
     */
    override fun getAccountId(): String? {
        return accountId
    }

    override val alerts: MutableList<MyChartAlert?>
        /**
         * Gets a list of alerts visible to the user, or an empty list if they aren't available
         *
         * @return List of relevant alerts, if available for this user
         */
        get() {
            // Alerts come from the shared AlertCache, looked up by this patient.
            return AlertCache.getInstance().getCachedAlertsForPatient(this)
        }

    /**
     * Return background color of avatar of this patient.
     *
     * @param context If color is a resource, we'll need to get it from resources and that requires a context.
     */
    override fun getColor(context: Context): Int {
        return PersonAvatars.getAvatarColor(context, this)
    }

    /**
     * Return avatar text color of this patient.
     *
     * @param context If color is a resource, we'll need to get it from resources and that requires a context.
     * @return Avatar text color.
     */
    override fun getTextColor(context: Context): Int {
        return PersonAvatars.getAvatarTextColor(context, this)
    }

    /**
     * Retrieves the date the linked patient's access will expire as a formatted string
     * @return String representation of access expiration date, if available
     */
    fun getAccessExpirationString(): String {
        return DateUtil.getDateString(
            getAccessExpirationDate(),
            DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR
        )
    }

    /**
     * Whether or not this patient contains available service areas
     * @return true if the patient contains available service areas, false otherwise
     */
    val hasServiceAreas: Boolean get() = allowedServiceAreas.isNotEmpty()

    /**
     * Checks if given object is [IPEPatient], if it has same identifier as this patient.
     * @param other The object to compare against this patient.
     * @return True if the object is 'IPEPatient' and has same identifier, false if not.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is IPEPatient) {
            return false
        }
        // Only the identifier is compared, so a different IPEPatient implementation with the same
        // identifier is equal to this patient.
        return identifier == other.identifier
    }

    override fun hashCode(): Int {
        return accountId.hashCode()
    }

    /**
     * Gets the feature load status of this patient.
     * @param useCache If true, the status stored on this patient is returned; otherwise it is
     * looked up through the current user.
     * @return Feature load status of this patient.
     */
    fun getFeatureStatus(useCache: Boolean): IAuthenticationComponentAPI.FeatureLoadStatus? {
        // The cached branch must call super, not getFeatureLoadStatus(), because the override
        // below goes through WPUser.getFeatureStatusById, which calls back here with true.
        return if (useCache) {
            super.getFeatureLoadStatus()
        } else {
            WPUser.getFeatureStatusById(accountId)
        }
    }

    /**
     * Gets the patient's index within the list of patients in the current user's patient group.
     * @return Index of the patient in the list, or 0 if there is no current user.
     */
    override fun getPatientIndex(): Int {
        // Unlike indexOfPatient, this returns -1 when a current user exists but this patient is
        // not in its list. It returns 0 only when there is no current user.
        return WPUser.currentUserOrNull?.patientData?.indexOf(this) ?: 0
    }

    /**
     * Retrieves the load status of this patient's features, as looked up through the current user.
     *
     * @return Feature load status of this patient.
     */
    override fun getFeatureLoadStatus(): IAuthenticationComponentAPI.FeatureLoadStatus {
        return WPUser.getFeatureStatusById(this.accountId)
    }

    /**
     * Whether or not this patient is in proxy mode
     * Proxy means a user is viewing data for another patient besides themselves
     * @return true if this patient is not the current user, false otherwise
     */
    override fun isProxySubject(): Boolean {
        // With no current user, null is compared to accountId, so a patient with an account id
        // counts as a proxy subject.
        return WPUser.currentUserOrNull?.accountId != accountId
    }

    /**
     * Retrieve this patient as a [WPPatient]
     * @return the WPPatient
     */
    override fun asPatient(): WPPatient {
        return this
    }

    /**
     * A patient is never a user, so this is always null.
     */
    override fun asUser(): Nothing? {
        return null
    }

    /**
     * Sets the [MyChartPatient]'s identifier index in the color palette used by the PE modules to style text
     * If this patient is the current user, the current user is updated as well
     * @param value New index for this patient
     */
    override fun updateColorIndex(value: Int) {
        if (takeIfFalse(value != this.colorIndex) != null) return
        super.updateColorIndex(value)
        // Only the user's own patient record syncs the change to the current user, so both copies
        // keep the same value.
        if (!isProxySubject()) {
            WPUser.currentUserOrNull?.updateColorIndex(value)
        }
    }

    /**
     * Sets this patient's nickname; if this patient is the current user, the current user is updated as well
     * @param nickname New nickname for this patient
     */
    override fun updateNickname(nickname: String?) {
        if (takeIfFalse(nickname != this.nickname) != null) return
        super.updateNickname(nickname)
        if (!isProxySubject()) {
            WPUser.currentUserOrNull?.updateNickname(nickname)
        }
    }

    public override fun updatePhoto(image: Bitmap?) {
        super.updatePhoto(image)
        // Evicts this person's cached photo after the new image is stored, so the next load does
        // not return the old bitmap.
        ImageLoader.removeFromCache(PersonPhotoDataSource(this, null, null))
    }

    /**
     * Retrieve a [Bitmap] for this patient
     * @param context the [Context] in which to retrieve the bitmap
     * @param retrieveFromBackend if the bitmap needs to be retrieved from the server (if not in cache)
     * @param listener the [IWPPersonPhotoListener] for notification of updated photos
     * @return A [Bitmap] for the patient, or null
     */
    override fun getPhoto(context: Context?, retrieveFromBackend: Boolean, listener: IWPPersonPhotoListener?): Bitmap? {
        // The two getPhoto overloads differ only by listener type, so a call with a bare null
        // listener is ambiguous in Kotlin and needs a typed value.
        return PersonAvatars.loadPersonBitmapWithListener(context, this, retrieveFromBackend, listener )
    }

    override fun getPhoto(context: Context?, retrieveFromBackend: Boolean, listener: IImageLoaderListener?): Bitmap? = PersonAvatars.loadPersonBitmap(context, this, retrieveFromBackend, listener)
}
