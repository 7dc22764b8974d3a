/*
 * With no arguments, ifAnyFalse gives null and allTrueOrNull gives Unit; takeIfFalse(false) gives
 * false and takeIfFalse(true) gives null.
 */
package com.brivitra.patientengagement.core.utilities

/**
 * Guard helpers: each gives a non-null value exactly when the guarded condition holds, for
 * `ifFalse(x)?.let { return }` style early returns.
 */
fun ifFalse(value: Boolean): Any? = if (!value) Unit else null

fun ifAnyFalse(vararg values: Boolean): Any? = if (values.any { !it }) Unit else null

fun allTrueOrNull(vararg values: Boolean): Any? = if (values.all { it }) Unit else null

/**
 * The JVM name stops this top-level function from clashing with the extension, which compiles to
 * the same Java signature.
 */
@JvmName("takeIfFalseOf")
fun takeIfFalse(value: Boolean): Boolean? = value.takeIfFalse()

fun Boolean.takeIfFalse(): Boolean? = if (!this) this else null
