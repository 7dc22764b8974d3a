/*
 * Shortcuts that fetch the application, MyChartRef and authentication APIs from the shared
 * ComponentAPIProvider; each gives null when no API of the right interface is registered under its
 * key.
 */
package com.brivitra.patientengagement.core.component.util

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI

fun getApplicationComponentAPI(): IApplicationComponentAPI? =
    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)

fun getMyChartRefComponentAPI(): IMyChartRefComponentAPI? =
    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)

fun getAuthenticationComponentAPI(): IAuthenticationComponentAPI? =
    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)

/**
 * These properties have no backing field: every read repeats the registry lookup, so a later
 * registration or replacement shows up at once.
 */
val applicationApi: IApplicationComponentAPI?
    get() = getApplicationComponentAPI()

val authenticationApi: IAuthenticationComponentAPI?
    get() = getAuthenticationComponentAPI()

val myChartRefComponentApi: IMyChartRefComponentAPI?
    get() = getMyChartRefComponentAPI()
