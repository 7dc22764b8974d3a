/*
 * Builds java.lang.reflect proxies for tests. standIn routes every interface call to a lambda
 * keyed only by method name, so overloads share one answer. standInHost layers the
 * hosting-application steps the login chain waits on beneath a test's own answers.
 */
package com.brivitra.patientengagement.stubserver

import android.content.Context
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.function.Consumer

/**
 * A stand-in for [type] (and [more]) whose methods [answer] by name; a method left unanswered runs
 * its default body, or gives false, 0 or null.
 */
fun <T> standIn(type: Class<*>, vararg more: Class<*>, answer: (String, Array<Any?>) -> Any?): T {
    val handler = InvocationHandler { proxy, method, args ->
        val arguments = args ?: emptyArray()
        // A null answer counts as unanswered. Interface default methods then run their own body;
        // other methods get a value by return type, for example false for a Boolean method. A
        // lambda therefore cannot make a default method return null.
        answer(method.name, arguments) ?: if (method.isDefault) InvocationHandler.invokeDefault(proxy, method, *arguments) else when (method.returnType) {
            // Primitive boolean and int returns need a non-null value, because the proxy cannot
            // unbox null.
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            else -> null
        }
    }
    // Every interface must be visible from the first type's class loader.
    @Suppress("UNCHECKED_CAST")
    return Proxy.newProxyInstance(type.classLoader, arrayOf(type, *more), handler) as T
}

/**
 * A stand-in hosting application under which the login chain runs: [answer] answers first, and the
 * host's own steps (custom strings, branding, its async tasks, accepting the completed login) are
 * done at once.
 */
fun standInHost(context: Context, answer: (String, Array<Any?>) -> Any?): IApplicationComponentAPI =
    standIn(IApplicationComponentAPI::class.java, IAuthenticationComponentHostingApplication::class.java) { name, args ->
        answer(name, args) ?: when (name) {
            "getApplicationContext" -> context
            "handleLoginCompleted", "isSecondaryLoginFeatureAvailable" -> true
            // Each host step completes at once. The strings callback is told success, and the two
            // task steps broadcast their completion actions right away, so the login chain never
            // waits on real host work.
            @Suppress("UNCHECKED_CAST")
            "loadCustomStrings" -> (args[0] as Consumer<Boolean>).accept(true)
            "performLoadingBrandingTasks" -> BroadcastManager.sendBroadcast(context,
                "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_BRANDING_SETTINGS_TASKS_COMPLETE")
            "performAsyncLoginTasks" -> BroadcastManager.sendBroadcast(context,
                "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_MY_CHART_REF_TASKS_COMPLETE")
            else -> null
        }
    }
