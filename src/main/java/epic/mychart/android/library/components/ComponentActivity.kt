/*
 * Fragments can't travel inside an Intent, so makeIntent parks the fragment in a static map under
 * a fresh key and puts only the key in the intent; onCreate later removes that fragment and shows
 * it full screen under the intent's title.
 */
package epic.mychart.android.library.components

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import epic.mychart.android.library.springboard.BaseFeatureType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The plain host of a component's fragment (web pages such as the checklist or continuing care).
 */
class ComponentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra(BaseFeatureType.EXTRA_TITLE)?.let { title = it }
        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // remove hands each fragment out once; the default -1 is never a key, since the
            // counter's first key is 1, so a missing extra or an already-used key ends the
            // activity.
            val fragment = pendingFragments.remove(intent.getIntExtra(EXTRA_FRAGMENT_KEY, -1))
            if (fragment == null) {
                finish()
                return
            }
            // commitNow attaches the fragment before onCreate returns.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        }
    }

    companion object {
        private const val EXTRA_FRAGMENT_KEY = "ComponentActivity.fragmentKey"
        private val nextKey = AtomicInteger()
        private val pendingFragments = ConcurrentHashMap<Int, Fragment>()

        /**
         * An intent that opens a [ComponentActivity] showing the given fragment.
         */
        @JvmStatic
        fun makeIntent(context: Context, fragment: Fragment): Intent {
            // The atomic counter and concurrent map let intents be made from several threads
            // without two sharing a key.
            val key = nextKey.incrementAndGet()
            pendingFragments[key] = fragment
            return Intent(context, ComponentActivity::class.java).putExtra(EXTRA_FRAGMENT_KEY, key)
        }
    }
}
