package com.brivitra.patientengagement.stubserver

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/**
 * A stand-in for [type] (and [more]) whose methods [answer] by name; a method left unanswered runs
 * its default body, or gives false, 0 or null.
 */
fun <T> standIn(type: Class<*>, vararg more: Class<*>, answer: (String, Array<Any?>) -> Any?): T {
    val handler = InvocationHandler { p, m, args ->
        val a = args ?: emptyArray()
        answer(m.name, a) ?: if (m.isDefault) InvocationHandler.invokeDefault(p, m, *a) else when (m.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            else -> null
        }
    }
    @Suppress("UNCHECKED_CAST")
    return Proxy.newProxyInstance(type.classLoader, arrayOf(type, *more), handler) as T
}
