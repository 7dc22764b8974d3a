package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.util.myChartRefComponentApi

fun getMyChartRefApi(): IMyChartRefComponentAPI? = myChartRefComponentApi

internal val myChartRefApi: IMyChartRefComponentAPI?
    @JvmName("myChartRefApi") get() = getMyChartRefApi()

internal val authHostingApi: IAuthenticationComponentHostingApplication?
    get() = IAuthenticationComponentHostingApplication.getInstance()
