/*
 * Turns the response text into an instance of the class given at construction, using a Gson set up
 * for that class. The header handling and the user context come from the MyChartResponseProcessor
 * superclass.
 */
package com.brivitra.patientengagement.core.webservice.processor

import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.GsonUtil

/**
 * Reads a MyChart JSON response into the given class.
 */
class MyChartJsonResponseProcessor<T>(private val responseClass: Class<T>, userContext: UserContext?) :
    MyChartResponseProcessor<T>(userContext) {

    override fun processResponse(response: String?): T? {
        // Gson's fromJson returns null for null or empty text, so such a response gives a null
        // result rather than an exception.
        return GsonUtil.getTypeGson(responseClass).fromJson(response, responseClass)
    }
}
