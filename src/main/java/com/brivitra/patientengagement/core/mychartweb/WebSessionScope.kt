/*
 * Single process-wide coroutine scope for web session work, running on the default dispatcher.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The scope the web session work runs in; one failing job is logged and does not cancel the others.
 */
private val webSessionScope = CoroutineScope(
    SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> Log.e("WebSessionManager", "Web session job failed", e) }
)

/**
 * Returns the Job so the caller can cancel or join it. Nothing here cancels the scope itself.
 */
fun launchOnSessionScope(block: suspend CoroutineScope.() -> Unit): Job = webSessionScope.launch(block = block)
