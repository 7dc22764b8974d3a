package com.brivitra.patientengagement.core.compose.bar.menu.item

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

// The app's own Application would register the real APIs; this test registers its own recorder.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreBarMenuItemLogOutTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val provider = ComponentAPIProvider.getInstance()
    private val registered = provider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)

    @After
    fun restore() {
        registered?.let { provider.registerComponentAPI(ComponentAPIKey.Application, it) }
    }

    @Test
    fun clickingLogOutCallsLogOut() {
        val calls = mutableListOf<Any?>()
        // Records logOut's argument; reports the log-out button as enabled.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IApplicationComponentAPI::class.java)) { _, method, args ->
            when (method.name) {
                "logOut" -> calls.add(args[0]).let { null }
                "shouldEnableLogoutButton" -> true
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        } as IApplicationComponentAPI
        provider.registerComponentAPI(ComponentAPIKey.Application, api)
        var dismissed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { logOutMenuItem { dismissed = true } }

        composeRule.onNodeWithText(activity.getString(com.brivitra.patientengagement.core.R.string.wp_core_bar_menu_log_out)).performClick()

        assertEquals(1, calls.size)
        assertTrue(calls[0] is Context)
        assertTrue(dismissed)
    }
}
