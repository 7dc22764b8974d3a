/*
 * Typed readers of a Serializable intent extra or Parcelable bundle value through AndroidX compat
 * helpers, so one call works on every API level.
 */
package com.brivitra.patientengagement.core.compat

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import java.io.Serializable

fun <T : Serializable> Intent.getSerializableExtraCompat(key: String, clazz: Class<T>): T? =
    IntentCompat.getSerializableExtra(this, key, clazz)

fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? =
    BundleCompat.getParcelable(this, key, clazz)
