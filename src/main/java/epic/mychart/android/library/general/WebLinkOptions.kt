/*
 * Only one instance ever exists: getDefault always returns it, and nothing else can construct one.
 */
package epic.mychart.android.library.general

/**
 * How a web link is opened. The default opens it as it is.
 */
class WebLinkOptions private constructor() {
    companion object {
        private val DEFAULT = WebLinkOptions()

        @JvmStatic
        fun getDefault(): WebLinkOptions = DEFAULT
    }
}
