/*
 * One shared instance, reachable from Java as getInstance(), answers feature questions by asking
 * WPUser.hasFeature about the current user.
 */
package epic.mychart.android.library.general

import com.brivitra.patientengagement.authentication.login.models.IFeatureBit

/**
 * Answers whether the current user's server offers a service.
 */
class ServicesAvailableHelper private constructor() {
    fun isServiceAvailable(featureBit: IFeatureBit): Boolean = WPUser.hasFeature(featureBit)

    companion object {
        @JvmStatic
        val instance = ServicesAvailableHelper()
    }
}
