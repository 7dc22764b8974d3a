/*
 * Checks three helpers of MyChartRefComponentAPI: removing an org from the caret-separated
 * favourites, setting a flag and then clearing it, and the size of a canvas bitmap.
 */
package epic.mychart.android.library.utilities

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import epic.mychart.android.library.customobjects.WebServerCollection
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyChartRefComponentAPITest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        PhonebookCache.setCachedPhonebook(null)
    }

    @Test
    fun removingAnOrgKeepsOtherFavoritesWhoseIdsEndTheSame() {
        // A cached phonebook that holds only Y is set before the call, and tearDown clears it.
        PhonebookCache.setCachedPhonebook(WebServerCollection().apply { servers.add(WebServer(mapOf("OrgId" to "Y"))) })
        val prefs = context.getSharedPreferences("_sys", Context.MODE_PRIVATE)
        // AY is a different id that ends with Y. Removing Y must drop only the exact entry, which
        // leaves AY^B^.
        prefs.edit().putString("Preference_Webservers", "AY^Y^B^").commit()

        MyChartRefComponentAPI().removeOrg(context, "Y")

        assertEquals("AY^B^", prefs.getString("Preference_Webservers", null))
    }

    @Test
    fun setFlagFalseClearsTheFlag() {
        MyChartRefComponentAPI().setFlag("north.example", true)
        MyChartRefComponentAPI().setFlag("north.example", false)

        // The default given here is true, so false can only come from a stored false.
        assertFalse(HealthLinkUtils.getBoolean("Flag_north.example", true))
    }

    @Test
    fun canvasBitmapHasTheCanvasWidthAndHeight() {
        val image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)

        // The width comes from the last argument, 80, and the height from the one before it, 30.
        // The two 4s do not affect the size.
        val bitmap = MyChartRefComponentAPI().createCanvasBitmap(context, image, 4, 4, 30, 80)

        assertEquals(80, bitmap.width)
        assertEquals(30, bitmap.height)
    }
}
