/*
 * Points the custom server URL at the stub server's org-info XML, enables it, and stores LAKE as a
 * favourite. It then builds the selection activity and polls until the list has rows. It expects
 * the favourite first, then the other organization, and an empty list once the search text matches
 * nothing.
 */
package epic.mychart.android.library.prelogin.organizationSelection

import android.content.Context
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.stubserver.StubServerProcess
import epic.mychart.android.library.customobjects.MyChartManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The organization list loaded from the stub server's phonebook (stubs/server, on a loopback port).
 */
@RunWith(RobolectricTestRunner::class)
class OrgSelectionActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServerProcess

    @Before
    fun startServer() {
        server = StubServerProcess()
    }

    @After
    fun stopServer() {
        server.close()
    }

    @Test
    fun phonebookLoadsWithTheFavoriteFirstAndSearchNarrowsIt() {
        MyChartManager.getMyChartManager().customServerUrlValue = "http://127.0.0.1:${server.port}/orginfo.xml"
        MyChartManager.getMyChartManager().setCustomServerEnabled(context, true)
        // Favourites are stored as ids, each followed by a caret. commit writes the value
        // synchronously, before the activity is built.
        context.getSharedPreferences("_sys", Context.MODE_PRIVATE).edit().putString("Preference_Webservers", "LAKE^").commit()

        val activity = Robolectric.buildActivity(OrgSelectionActivity::class.java).setup().get()
        // The views are found by position: the search field is child 0 and the list is child 1 of
        // the content's first child. A layout change breaks these casts.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val list = layout.getChildAt(1) as ListView
        val deadline = System.currentTimeMillis() + 20_000
        // The list fills asynchronously, and the 20-second cap turns a stuck load into a
        // wrong-count failure.
        while (list.adapter.count == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }

        assertEquals(2, list.adapter.count)
        assertEquals("Lakeside Medical Group", list.adapter.getItem(0))
        assertEquals("North Valley Clinic", list.adapter.getItem(1))

        (layout.getChildAt(0) as EditText).setText("no such clinic")
        assertEquals(0, list.adapter.count)
    }
}
