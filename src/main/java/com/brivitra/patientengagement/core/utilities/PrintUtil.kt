/*
 * Printing needs a user and a print service from the application context; a missing component or
 * context also gives false.
 */
package com.brivitra.patientengagement.core.utilities

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEUser

class PrintUtil {
    companion object {
        /** Printing needs a user and a device with a print service. */
        fun canPrint(user: IPEUser?): Boolean =
            user != null && getApplicationComponentAPI()?.applicationContext?.getSystemService(Context.PRINT_SERVICE) != null
    }
}
