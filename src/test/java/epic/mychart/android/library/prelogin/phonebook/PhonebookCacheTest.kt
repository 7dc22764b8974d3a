/*
 * Fetches the phonebook three times through PhonebookCache. Each callback result becomes sorted
 * org ids paired with the up-to-date flag. The first two fetches reach a stub server started on
 * the port of the app's base URL; the third comes after that server is closed.
 */
package epic.mychart.android.library.prelogin.phonebook

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.stubserver.StubServerProcess
import epic.mychart.android.library.customobjects.CustomObject
import epic.mychart.android.library.customobjects.WebServerCollection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.net.URI

/**
 * The default phonebook: the GetPhonebook JSON form from the stub server (stubs/server, started on
 * the port of the server setting), its SQLite copy, and that copy when the server is gone.
 */
@RunWith(RobolectricTestRunner::class)
class PhonebookCacheTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The org names and whether the phonebook came back as up to date. */
    private fun load(): Pair<List<String>, Boolean> {
        // The callback fills this variable. load polls for it, idling the main looper, for up to
        // 20 seconds, and an error callback fails the test at once.
        var result: Pair<List<String>, Boolean>? = null
        PhonebookCache.getPhonebook(context, object : PhonebookCache.PhonebookCallback {
            override fun onGetPhonebook(phonebook: WebServerCollection, isUpToDate: Boolean, phoneBookCacheUrlIsNew: Boolean) {
                result = phonebook.getServers().map { it.orgId }.sorted() to isUpToDate
            }

            override fun onError(error: CustomObject) = throw AssertionError("no phonebook")
        })
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        // The in-memory phonebook is cleared after each load, so the next load cannot be answered
        // from it.
        PhonebookCache.setCachedPhonebook(null)
        return result ?: throw AssertionError("timed out")
    }

    @Test
    fun thePhonebookIsStoredAndServedFromTheStoreWhenValidOrUnreachable() {
        // Only the port of server_base_url is used, so the stub server listens where that setting
        // points.
        val port = URI(context.getString(com.brivitra.patientengagement.core.R.string.server_base_url)).port
        val server = StubServerProcess(port)
        val orgs = listOf("LAKE", "NORTH")
        try {
            assertEquals(orgs to false, load())
            // The second request sends the stored date: the server answers "still valid" without the list.
            assertEquals(orgs to true, load())
        } finally {
            server.close()
        }
        // The server is closed by now, so the expected ids and the true flag must come from the
        // stored copy.
        assertEquals(orgs to true, load())
    }
}
