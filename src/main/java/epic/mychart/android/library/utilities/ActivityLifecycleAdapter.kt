package epic.mychart.android.library.utilities

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The interface for receiving callbacks when an activity is in different state of
 * lifecycle as defined by the operating system, with empty default implementations.
 */
interface ActivityLifecycleAdapter : Application.ActivityLifecycleCallbacks {
    /**
     * Implementers override only the callbacks they need. Every callback here does nothing, so
     * registering an adapter with no overrides has no effect.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        /* No implementation */
    }
    override fun onActivityDestroyed(activity: Activity) {
        /* No implementation */
    }
    override fun onActivityPaused(activity: Activity) {
        /* No implementation */
    }
    override fun onActivityResumed(activity: Activity) {
        /* No implementation */
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        /* No implementation */
    }
    override fun onActivityStarted(activity: Activity) {
        /* No implementation */
    }
    override fun onActivityStopped(activity: Activity) {
        /* No implementation */
    }
}
