/*
 * Adds to the person model the Gson-read fields a patient needs: when access ends, and a
 * now-context ID. It meets IPEPatient by storing the context ID and passing feature load status to
 * the inherited setter.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPatient
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A patient the user can act for (the user themself, or a proxy subject), as read by Gson.
 */
open class MyChartPatient : MyChartPerson(), IPEPatient {

    @SerializedName("AccessExpirationDate")
    private var accessExpirationDate: Date? = null

    /**
     * When the user's access to this patient ends, if it does.
     */
    fun getAccessExpirationDate(): Date? = accessExpirationDate

    /**
     * Read from the JSON key at first, then replaceable through setNowContextId.
     */
    @SerializedName("NowContextID")
    private var nowContextId: String? = null

    override fun setNowContextId(nowContextId: String?) {
        this.nowContextId = nowContextId
    }

    override fun updateFeatureLoadStatus(featureLoadStatus: IAuthenticationComponentAPI.FeatureLoadStatus) {
        setFeatureLoadStatus(featureLoadStatus)
    }
}
