/*
 * Keeps a hidden background WebView session in step with the app's current user, patient and
 * encounter. Companion entry points turn requests into WebSessionEvent objects, drop those the
 * organization's direct-URL feature does not allow, and hand the rest to a mutex-guarded queue.
 * The queue runs one event at a time in a coroutine through handleSessionEvent. Handlers obtain a
 * URL (login token, direct URL or cached), load it in a freshly created WebView on the main
 * thread, and await a CompletableDeferred that the custom WebViewClient completes on success, on
 * error or after a 3-second stall. A successful setup stores the SessionContext, fetches a logout
 * URL and schedules a main-looper keep-alive that re-enqueues itself, and registered listeners are
 * told when the queue drains.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.extensions.removeAllButLast
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.OrganizationContext
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.ifAnyFalse
import com.brivitra.patientengagement.core.utilities.ifFalse
import com.brivitra.patientengagement.core.webservice.annotation.UrlType

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedList
import java.util.Locale

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Single manager held in the companion as instance and replaceable through resetInstance; every
 * instance member is private, so all outside access goes through the companion. Its fields are
 * written by queue coroutines and read by main-thread callbacks.
 */
class WebSessionManager private constructor() {
    /**
     * Contexts the web session was established for; non-null means hasActiveSession is true. It
     * becomes non-null only in updateCurrentSessionInternal and is nulled by
     * clearCurrentSessionState and clearSession.
     */
    private var sessionContext: SessionContext? = null

    /**
     * Application context captured by scheduleSessionTimeout for timeoutRunnable, held weakly so
     * the pending handler callback keeps no strong reference to it.
     */
    private var contextRef: WeakReference<Context>? = null
    /**
     * Holds one background WebView at a time; createWebView stops and destroys the previous one
     * before assigning a new one.
     */
    private var backgroundWebView: WebView? = null
    /**
     * Logout URL fetched by setUpLogout. cleanUpCurrentWebSession loads it, and
     * clearCurrentSessionState derives the cookie domain from it before nulling it.
     */
    private var pendingLogoutUrl: String? = null
    /**
     * While true, fireBackgroundWebView and setUpLogout return false without doing any work.
     */
    private var isUpdateSuppressed = false
    /**
     * Bound to the main looper, so timeoutRunnable runs on the UI thread.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * When false and no queue job is active, newly added listeners are answered at once instead of
     * waiting for a drain. updateCurrentSession clears it and enableKeepAlive sets it.
     */
    private var isKeepAliveEnabled = true

    // No more than one web request at a time
    private val eventQueue = WebSessionEventQueue()
    /**
     * Fires sessionTimeoutMillis after scheduleSessionTimeout. If a session still exists and
     * user.isTimeout() is false, it enqueues a KEEP_ALIVE event, and a successful ping reschedules
     * this runnable, giving a repeating keep-alive loop. A missing context, session or user ends
     * the loop without any action.
     */
    private val timeoutRunnable = Runnable {
        val context = contextRef?.get() ?: return@Runnable
        val currentContext = sessionContext ?: return@Runnable
        val user = currentContext.user.user ?: return@Runnable
        if (hasActiveSession && !user.isTimeout()) {
            eventQueue.addEvent(
                context,
                WebSessionEvent.keepAlive(
                    currentContext.user,
                    currentContext.patient,
                    currentContext.encounter
                )
            )
        }
    }

    /**
     * Describes one page load: a POST when postDataForSso is set, otherwise a GET with headers.
     * The header default is read from HttpHeaderFieldsManager each time a request is constructed,
     * because Kotlin evaluates default arguments per call.
     */
    private class WebSessionUrlRequest(
        val url: String,
        val postDataForSso: ByteArray? = null,
        val httpHeaders: Map<String, String> = HttpHeaderFieldsManager.getInstance().allHttpHeaderFields
    )

    /**
     * Raised by the WebViewClient's watchdog and by keepAlivePing; callers catch it as a plain
     * Exception and report false.
     */
    private class TimeoutException : Exception("Web session timed out")

    /**
     * Serial runner for WebSessionEvents. Each change to its lists and to runningJob is expected
     * to happen under queueMutex, with the current coroutine's Job as lock owner.
     * checkQueueNotLocked enforces this by logging and skipping the operation otherwise. addEvent
     * and addListenerOrCallbackIfEmpty reach the private Async variants through a coroutine that
     * takes the lock first.
     */
    private class WebSessionEventQueue {
        private val queueMutex = Mutex()
        private val pendingEvents = LinkedList<WebSessionEvent>()
        private val weakListeners = ArrayList<WeakReference<IWebSessionEventListener>>()
        private val strongListeners = ArrayList<IWebSessionEventListener>()
        /**
         * Job that drains the queue; null when idle. New drain jobs are started only through
         * beginRunningQueueEvents.
         */
        private var runningJob: Job? = null

        /**
         * Appends the event and starts a drain job if none is set. SWITCH_CONTEXT and
         * LOGOUT_CLEANUP_SESSION override earlier work: the pending list is trimmed with
         * removeAllButLast, any running event is cancelled, and the new head starts immediately
         * because cancelIfRunning has already nulled runningJob.
         */
        private suspend fun addEventAsync(
            context: Context,
            event: WebSessionEvent,
        ) {
            // Returns without enqueuing when this coroutine's Job does not own the lock.
            checkQueueNotLocked(coroutineContext.job) ?: return
            pendingEvents.addLast(event)
            if (event.type == WebSessionEvent.SessionEventType.SWITCH_CONTEXT
                || event.type == WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION
            ) {
                pendingEvents.removeAllButLast()
                // The caller already holds the lock, so cancelIfRunning does not relock. It waits
                // for the cancelled job to finish before returning true.
                val hasCanceledCurrentEvent = cancelIfRunning()
                if (hasCanceledCurrentEvent) {
                    val nextEvent = pendingEvents.pollFirst() ?: return
                    beginRunningQueueEvents(context, nextEvent)
                    return
                }
            }

            // If a job exists and was not cancelled, the event waits in pendingEvents until
            // startNextEvent polls it.
            if (runningJob == null) {
                val nextEvent = pendingEvents.pollFirst() ?: return
                beginRunningQueueEvents(context, nextEvent)
            }
        }

        /**
         * Either answers the listener right away or registers it for the next notifyListeners. It
         * answers right away only when isKeepAliveEnabled is false and no job is running or the
         * job has finished. The reported success is then true only when runningJob is null and a
         * session exists.
         */
        private suspend fun addListenerOrCallbackIfEmptyAsync(
            listener: IWebSessionEventListener,
            keepStrongReference: Boolean
        ) {
            checkQueueNotLocked(coroutineContext.job) ?: return

            if (!instance.isKeepAliveEnabled && (runningJob == null || runningJob?.isActive == false)) {
                withContext(Dispatchers.Main) {
                    // Switch into Main context in order to fire the listener on the UI thread
                    listener.onWebSessionEventsComplete(runningJob == null && currentSessionContext != null)
                }
                return
            }

            // clearQueue drops strong listeners after one notification. Weak ones stay registered
            // across runs until their referent is collected.
            if (keepStrongReference) {
                strongListeners.add(listener)
            } else {
                weakListeners.add(WeakReference(listener))
            }
        }

        /**
         * Starts the drain job from inside the queue lock; the job takes the same lock again only
         * after its handlers finish. When the chain ends and nothing is pending, listeners receive
         * the chain's result, and that also clears the queue.
         */
        private suspend fun beginRunningQueueEvents(
            context: Context,
            event: WebSessionEvent,
        ){
            if (checkQueueNotLocked(coroutineContext.job) == true) {
                // Launch in order to allow the mutex to unlock
                runningJob = launchOnSessionScope {
                    val hasMoreEvents = startNextEvent(context, this, event)
                    // Locks with the drain job as owner so that notifyListeners and clearQueue
                    // pass checkQueueNotLocked. If events arrived after the last poll, no
                    // notification happens here.
                    queueMutex.withLock(coroutineContext.job) {
                        if (pendingEvents.isEmpty()) {
                            notifyListeners(hasMoreEvents)
                        }
                    }
                }
            }
        }

        /**
         * Returns true or null rather than false so that callers can write
         * checkQueueNotLocked(...) ?: return. Mutex.holdsLock compares the given owner with the
         * one used to lock.
         */
        private fun checkQueueNotLocked(
            currentJob: Job
        ): Boolean? {
            if (!queueMutex.holdsLock(currentJob)) {
                Log.e("MyChart WebSessionManager", "Illegal state mutation while unlocked")
                return null
            }

            return true
        }

        /**
         * Called under the lock from the drain job. Weak listeners whose referent has been
         * collected are skipped but not removed.
         */
        private suspend fun notifyListeners(
            hasMoreEvents: Boolean
        ) {
            checkQueueNotLocked(coroutineContext.job) ?: return

            for (listenerRef in weakListeners) {
                listenerRef.get()?.onWebSessionEventsComplete(hasMoreEvents)
            }
            strongListeners.forEach { listener -> listener.onWebSessionEventsComplete(hasMoreEvents) }
            clearQueue()
        }

        /**
         * When reached from notifyListeners, runningJob is the drain job itself, so cancel marks
         * that job cancelled as it finishes.
         */
        private suspend fun clearQueue() {
            checkQueueNotLocked(coroutineContext.job) ?: return

            pendingEvents.clear()
            strongListeners.clear()
            runningJob?.cancel()
            runningJob = null
        }

        /**
         * Runs events one after another, holding no lock during each handler, and returns the
         * combined result. Example: with A then B pending, if A succeeds and B fails the result is
         * false. If A fails, B is polled and dropped without running, and false is returned. If
         * the drain job is cancelled during a handler, false is returned and nothing more is
         * polled.
         */
        private suspend fun startNextEvent(context: Context, scope: CoroutineScope, event: WebSessionEvent): Boolean {
            val hasNext = instance.handleSessionEvent(context, event)

            if (!scope.isActive) return false

            // The lock is held only for the poll, so new events can be added while a handler runs.
            val nextEvent: WebSessionEvent? = queueMutex.withLock(coroutineContext.job) {
                pendingEvents.pollFirst()
            }
            if (nextEvent == null) return hasNext
            if (!hasNext) return false
            return startNextEvent(context, scope, nextEvent)
        }

        /**
         * A new coroutine takes queueMutex with its own Job as owner, which is the owner
         * checkQueueNotLocked later tests. The caller returns before the block has run.
         */
        private fun synchronizedCoroutineContext(block: suspend CoroutineScope.() -> Unit) {
            launchOnSessionScope {
                queueMutex.withLock(coroutineContext.job) {
                    block()
                }
            }
        }

        fun addEvent(context: Context, event: WebSessionEvent) {
            synchronizedCoroutineContext { addEventAsync(context, event) }
        }

        fun addListenerOrCallbackIfEmpty(listener: IWebSessionEventListener, keepStrongReference: Boolean) {
            synchronizedCoroutineContext { addListenerOrCallbackIfEmptyAsync(listener, keepStrongReference) }
        }

        /**
         * Puts the event at the head so it is the next one polled. It locks without an owner, so
         * it must not be called while already holding queueMutex, because a kotlinx Mutex is not
         * reentrant.
         */
        suspend fun addPriorityEvent(event: WebSessionEvent){
            queueMutex.withLock {
                pendingEvents.addFirst(event)
            }
        }

        /**
         * If the drain job is active, cancels it, waits for it to finish and returns true; returns
         * false when the job is idle or finished. It works both inside and outside the lock.
         */
        suspend fun cancelIfRunning(): Boolean {
            // Only take the lock when the caller does not already hold it
            val lockedMutex: Mutex? = if (queueMutex.holdsLock(coroutineContext.job)) null else queueMutex
            try {
                lockedMutex?.lock(coroutineContext.job)
                if (runningJob?.isActive != true) {
                    return false
                }
                runningJob?.cancel()
            } finally {
                lockedMutex?.unlock()
            }
            // The join happens after the finally block, so a lock taken here is released before
            // the wait.
            runningJob?.join()
            runningJob = null
            return true
        }
    }

    /**
     * Snapshot of the contexts behind the current web session; new contexts are compared against
     * it to decide whether a reload is needed.
     */
    private data class SessionContext(
        val user: UserContext,
        val patient: PatientContext?,
        val encounter: EncounterContext?
    )

    companion object {
        /**
         * Keep-alive period, 30 seconds by default; only setSessionTimeout changes it.
         */
        private var sessionTimeoutMillis: Long = 30000
        /**
         * Read on each use, so it follows the user's authentication.
         */
        private val isDirectUrlFeatureEnabled get() = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.isUserFullyAuthenticated() == true
        /**
         * When true, getWebRequestToLoad does not store fetched direct URLs on the WebSessionMode.
         */
        private var isDirectUrlCacheDisabled = false

        /**
         * resetInstance replaces it with a fresh manager.
         */
        private var instance = WebSessionManager()

        /**
         * Companion reads go through the current instance, so they follow resetInstance.
         */
        private val currentSessionContext: SessionContext?
            get() = instance.sessionContext

        @JvmStatic
        val currentPatientContext: PatientContext?
            get() = currentSessionContext?.patient

        val currentUserContext: UserContext?
            get() = currentSessionContext?.user

        @JvmStatic
        val hasActiveSession: Boolean
            get() = currentSessionContext != null

        @JvmStatic
        @Synchronized
        fun enableKeepAlive() {
            // Lets addListenerIfQueueEmpty wait for the queue again after updateCurrentSession has
            // turned this off.
            instance.isKeepAliveEnabled = true
        }

        @JvmStatic
        fun addSessionEventListener(listener: IWebSessionEventListener) {
            addListenerIfQueueEmpty(listener = listener)
        }

        @JvmStatic
        fun addListenerIfQueueEmpty(keepStrongReference: Boolean = false, listener: IWebSessionEventListener) {
            // With keepStrongReference false, the caller must keep the listener reachable, or it
            // may be collected before it is called.
            instance.eventQueue.addListenerOrCallbackIfEmpty(listener, keepStrongReference)
        }

        @JvmStatic
        fun synchronizeSessionContext(
            context: Context,
            userContext: UserContext,
            patientContext: PatientContext?,
            encounterContext: EncounterContext?
        ) {
            // SYNCHRONIZE_SESSION_CONTEXT only records the contexts and fetches a logout URL; it
            // loads no web page.
            dispatchSessionEvent(
                context,
                WebSessionEvent.synchronizeSessionContext(
                    userContext,
                    patientContext,
                    encounterContext
                )
            )
        }

        @JvmStatic
        fun updateCurrentSessionContext(
            context: Context,
            userContext: UserContext?,
            patientContext: PatientContext?
        ) {
            updateCurrentSession(context, userContext, patientContext)
        }

        fun updateCurrentSession(
            context: Context,
            userContext: UserContext?,
            patientContext: PatientContext? = null,
            encounterContext: EncounterContext? = null
        ) {
            // A null user enqueues nothing but still turns keep-alive off, so later listeners get
            // an immediate answer once the queue is idle.
            if (userContext != null) {
                queueSessionEvent(context, userContext, patientContext, encounterContext)
            }
            instance.isKeepAliveEnabled = false
        }

        @JvmStatic
        fun shouldStartNewSession(
            userContext: UserContext,
            newPatientContext: PatientContext?,
            newEncounterContext: EncounterContext?,
            isLoginRedirect: Boolean
        ): Boolean {
            // Returns true only when the existing web session can be reused: this is not a login
            // redirect, the organization supports direct URLs, a session is active and the
            // contexts match. The encounter comes from the argument, or else from the patient or
            // user when either is itself an EncounterContext. Without an encounter, only user and
            // patient are compared.
            val encounterContext = newEncounterContext
                ?: (newPatientContext as? EncounterContext)
                ?: (userContext as? EncounterContext)
            val differentContext = if (encounterContext == null) {
                instance.hasUserOrPatientChanged(userContext, newPatientContext)
            } else {
                instance.hasSessionContextChanged(userContext, newPatientContext, encounterContext)
            }
            return !isLoginRedirect && isDirectUrlSupported(userContext) && hasActiveSession && !differentContext
        }

        internal fun queueSessionEvent(
            context: Context,
            userContext: UserContext,
            patientContext: PatientContext?,
            encounterContext: EncounterContext? = null
        ) {
            // INIT_SESSION always rebuilds the web session, because setupSessionForPatient clears
            // it first, whether or not the contexts changed.
            dispatchSessionEvent(
                context,
                WebSessionEvent.initSession(
                    userContext,
                    patientContext,
                    encounterContext
                )
            )
        }

        @JvmStatic
        fun queueSessionSwitch(
            context: Context,
            userContext: UserContext,
            patientContext: PatientContext?,
            encounterContext: EncounterContext?
        ) {
            // SWITCH_CONTEXT reloads only when the contexts differ. When enqueued, it supersedes
            // pending events and cancels the running one.
            dispatchSessionEvent(
                context,
                WebSessionEvent.switchContext(
                    userContext,
                    patientContext,
                    encounterContext
                )
            )
        }

        @JvmStatic
        fun updateCurrentSessionEncounter(
            context: Context,
            userContext: UserContext?,
            patientContext: PatientContext?,
            encounterContext: EncounterContext?
        ) {
            // Without a user, the state is cleared in a new coroutine without going through the
            // queue. Otherwise SYNCHRONIZE_ENCOUNTER_CONTEXT keeps the session only if user and
            // patient are unchanged.
            if (userContext == null) {
                launchOnSessionScope {
                    instance.clearCurrentSessionState()
                }
                return
            }
            dispatchSessionEvent(
                context,
                WebSessionEvent.synchronizeEncounterContext(
                    userContext,
                    patientContext,
                    encounterContext
                )
            )
        }

        @JvmStatic
        fun refreshSession(context: Context, isFullRefresh: Boolean) {
            // Does nothing without an active session. isFullRefresh true enqueues CLEANUP_SESSION;
            // false enqueues LOGOUT_CLEANUP_SESSION, which also supersedes pending events.
            // cleanUpCurrentWebSession handles both with skipCommunityLogout false.
            val currentContext = currentSessionContext ?: return
            dispatchSessionEvent(
                context,
                if (isFullRefresh) {
                    WebSessionEvent.cleanupSession(
                        currentContext.user,
                        currentContext.patient,
                        currentContext.encounter
                    )
                } else {
                    WebSessionEvent.logoutCleanupSession(
                        currentContext.user,
                        currentContext.patient,
                        currentContext.encounter
                    )
                }
            )
        }

        /**
         * clear the session and call to logout sessions using the url provided from the back end
         */
        @JvmStatic
        fun logOutSession(context: Context) {
            // With a session, the logout goes through dispatchSessionEvent, where
            // LOGOUT_CLEANUP_SESSION always passes the direct-URL check. Without one, a
            // CLEAR_SESSION_CONTEXT event is added straight to the queue and skips that check.
            val currentContext = currentSessionContext
            if (currentContext != null) {
                dispatchSessionEvent(
                    context,
                    WebSessionEvent.logoutCleanupSession(
                        currentContext.user,
                        currentContext.patient,
                        currentContext.encounter
                    )
                )
                return
            }
            instance.eventQueue.addEvent(context, WebSessionEvent.clearSessionContext())
        }

        /**
         * clears the current web session
         */
        @JvmStatic
        fun clearSession() {
            // Acts only for a fully authenticated user. It drops the context immediately and
            // leaves cookies, cached URLs and the keep-alive timer untouched.
            ifFalse(isDirectUrlFeatureEnabled)?.let {
                return
            }
            updateSessionContext(null)
        }

        /**
         * clears the pending logout url request
         */
        @JvmStatic
        fun clearPendingLogoutUrl() {
            ifFalse(isDirectUrlFeatureEnabled)?.let {
                return
            }
            instance.pendingLogoutUrl = null
        }

        /**
         * sets the session timeout to the specified number of seconds
         * @param timeoutInSeconds the session timeout in seconds (accepted range: 1-60)
         */
        @JvmStatic
        fun setSessionTimeout(timeoutInSeconds: Long) {
            ifFalse(isDirectUrlFeatureEnabled)?.let {
                return
            }
            // The value is clamped to 1..60 seconds and then converted: 0 gives 1000 ms, 45 gives
            // 45000 ms and 90 gives 60000 ms. It takes effect at the next scheduleSessionTimeout.
            sessionTimeoutMillis = minOf(maxOf(timeoutInSeconds, 1L), 60L) * 1000
        }

        /**
         * Disables feature to cache redirect URLs for future web session usage
         */
        @JvmStatic
        fun disableDirectUrlCache() {
            ifFalse(isDirectUrlFeatureEnabled)?.let {
                return
            }
            isDirectUrlCacheDisabled = true
        }

        /**
         * @return a string describing the current user, patient, and encounter values of the current web session
         */
        @JvmStatic
        fun describeCurrentSession(): String {
            // Returns an empty string unless the user is fully authenticated and an organization
            // is selected. The encounter line appears only when a patient is present, and its URL
            // falls back to the patient's Interconnect URL.
            ifAnyFalse(
                isDirectUrlFeatureEnabled,
                getApplicationComponentAPI()?.hasSelectedOrganization() == true
            )?.let {
                return ""
            }
            val builder = StringBuilder()
            builder.append("Current Session User: ")
            currentSessionContext?.user?.user?.let {
                builder.append(it.identifier + " - " + it.nickname)
            }
            builder.append("\nCurrent Session Patient: ")
            currentSessionContext?.patient?.patient?.let {
                builder.append(it.identifier + " - " + it.nickname)
                builder.append("\nCurrent Session Encounter: ")
                currentSessionContext?.encounter?.encounter?.let { encounter ->
                    val url = encounter.getWebServiceUrl(UrlType.Interconnect) ?: it.getWebServiceUrl(UrlType.Interconnect)
                    builder.append(encounter.identifier + " - " + url)
                }
            }
            return builder.toString()
        }

        private fun updateSessionContext(sessionContext: SessionContext?) {
            // Writes the context directly, bypassing the queue.
            instance.sessionContext = sessionContext
        }

        /**
         * Synchronized on the companion object, so concurrent callers enqueue one at a time.
         * Events are dropped unless the event's user context reports MO_DIRECT_URL as available;
         * LOGOUT_CLEANUP_SESSION always passes.
         */
        @Synchronized
        private fun dispatchSessionEvent(
            context: Context,
            event: WebSessionEvent
        ) {
            ifFalse(
                isDirectUrlSupported(event.userContext)
                    || event.type == WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION
            )?.let {
                return
            }
            instance.eventQueue.addEvent(context, event)
        }

        @JvmStatic
        fun isDirectUrlSupported(organizationContext: OrganizationContext?): Boolean {
            // A null context or organization yields false.
            return organizationContext?.organization?.isFeatureAvailable(SupportedFeature.MO_DIRECT_URL) ?: false
        }

        fun resetInstance() {
            // Later companion calls use the new manager; the previous manager's fields and queue
            // are not carried over.
            instance = WebSessionManager()
        }

        /**
         * Suspends until the web session event queue has finished running its events.
         * @return whether the web session events completed successfully
         */
        suspend fun webSessionIsReady(): Boolean = suspendCoroutine { continuation ->
            addListenerIfQueueEmpty(true, object : IWebSessionEventListener {
                // Registered with a strong reference, so the continuation stays reachable until
                // the queue drains. clearQueue then drops it, so this resume runs at most once.
                override fun onWebSessionEventsComplete(success: Boolean) {
                    continuation.resume(success)
                }
            })
        }
    }

    /**
     * Loads the pending logout URL in LOGOUT mode, adding skipCommunityLogout=1 when asked, and
     * returns whether the load succeeded. Any exception, including the watchdog's
     * TimeoutException, yields false. The finally block clears state in every case, after the load
     * has read pendingLogoutUrl. With no pending URL, the direct-URL path uses the cached or
     * freshly fetched LOGOUT URL.
     */
    private suspend fun cleanUpCurrentWebSession(
        context: Context,
        newUserContext: UserContext?,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?,
        skipCommunityLogout: Boolean,
    ) = try {
        cancelSessionTimeout()
        val parameters =
            if (skipCommunityLogout) listOf(Parameter("skipCommunityLogout", "1")) else
                emptyList()
        fireBackgroundWebView(
            context,
            newUserContext,
            newPatientContext,
            newEncounterContext,
            WebSessionMode.LOGOUT,
            true,
            pendingLogoutUrl,
            parameters
        )
    } catch (e: Exception) {
        false
    } finally {
        clearCurrentSessionState()
    }

    /**
     * Derives a host-only domain from the URL. If one is found, the MyChartRef component's flag is
     * set for it. Otherwise all WebView cookies are removed, and the call suspends until
     * CookieManager reports completion.
     */
    private suspend fun clearCookiesForDomain(domainLocator: String?) {
        val pathlessDomain = WebUtil.getPathlessDomain(domainLocator)
        val refComponent = ComponentAPIProvider.getInstance()
            .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
        if (pathlessDomain != null) {
            refComponent?.setFlag(pathlessDomain, true)
        } else {
            suspendCoroutine<Unit> { continuation ->
                CookieManager.getInstance().let { manager ->
                    manager.removeAllCookies { continuation.resume(Unit) }
                }
            }
        }
    }

    /**
     * Order matters: the cookie domain is read from pendingLogoutUrl before the field is nulled.
     * The method also stops the keep-alive timer and drops every mode's cached URL, and it returns
     * true on every path.
     */
    private suspend fun clearCurrentSessionState(): Boolean {
        sessionContext = null
        clearCookiesForDomain(pendingLogoutUrl)
        pendingLogoutUrl = null
        cancelSessionTimeout()
        WebSessionMode.clearAllCachedUrls()
        return true
    }

    /**
     * Returns false without loading unless an organization is selected, the patient's feature load
     * is neither FAILED nor LOADING, and updates are not suppressed; a null patient counts as
     * finished. Otherwise the WebView is created and loaded on the main thread. The result is
     * whatever the WebViewClient completes the deferred with, and its TimeoutException propagates
     * to the caller.
     */
    private suspend fun fireBackgroundWebView(
        context: Context,
        newUserContext: UserContext?,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?,
        resultMode: WebSessionMode,
        isUsingDirectUrl: Boolean = false,
        directUrl: String? = null,
        mychartWebParams: List<Parameter>? = null
    ): Boolean {
        val hasSelectedOrganization = ComponentAPIProvider.getInstance()
            .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            ?.hasSelectedOrganization() ?: false
        val isFeatureLoadFinished = newPatientContext?.patient?.featureLoadStatus !in listOf(
            IAuthenticationComponentAPI.FeatureLoadStatus.FAILED,
            IAuthenticationComponentAPI.FeatureLoadStatus.LOADING
        )
        ifFalse(hasSelectedOrganization && isFeatureLoadFinished && !isUpdateSuppressed)?.let {
            return false
        }
        val request: WebSessionUrlRequest = getWebRequestToLoad(
            resultMode,
            directUrl,
            isUsingDirectUrl,
            newUserContext,
            newPatientContext,
            newEncounterContext,
            mychartWebParams
        ) ?: return false
        val isCompleteCallback = CompletableDeferred<Boolean>()
        withContext(Dispatchers.Main) {
            loadSessionRequest(createWebView(context, resultMode, isCompleteCallback), request)
        }
        try {
            return isCompleteCallback.await()
        } catch (e: CancellationException) {
            val callback = backgroundWebView?.webViewClient as? WebSessionManagerWebViewClient
            callback?.cancelTimeout()
            throw e
        }
    }

    /**
     * Chooses a request in this order: an explicit directUrl; then, for direct-URL loads, the
     * mode's cached redirect; then a web-service call. Non-direct loads get a login-token
     * redirect, which is registered with WebViewDeepCache and POSTed when SSO data exists. Direct
     * loads get a MyChart URL that is cached on the mode unless caching is disabled. A missing URL
     * from the service yields null.
     */
    private suspend fun getWebRequestToLoad(
        resultMode: WebSessionMode,
        directUrl: String?,
        isUsingDirectUrl: Boolean,
        newUserContext: UserContext?,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?,
        mychartWebParams: List<Parameter>?
    ): WebSessionUrlRequest? {
        directUrl?.let {
            return WebSessionUrlRequest(directUrl)
        }

        if (isUsingDirectUrl && !resultMode.cachedRedirectURL.isNullOrBlank()) {
            return WebSessionUrlRequest(resultMode.cachedRedirectURL!!)
        }

        if (!isUsingDirectUrl) {
            val myChartWebArgs = MyChartWebArgs(
                newUserContext,
                newPatientContext,
                newEncounterContext,
                resultMode.mode,
                mychartWebParams
            )
            val loginTokenResponse = WebSessionWebServiceAPI.getLoginToken(myChartWebArgs)
            val redirectUrl = loginTokenResponse?.redirectUrl ?: return null
            WebViewDeepCache.registerUrl(redirectUrl)
            // The SSO post data is URI-encoded text and is sent as its UTF-8 bytes in the POST
            // body.
            return if (loginTokenResponse.hasSsoPostData()) {
                WebSessionUrlRequest(
                    redirectUrl,
                    loginTokenResponse.uriEncodedSsoPostData.toByteArray(Charsets.UTF_8)
                )
            } else {
                WebSessionUrlRequest(redirectUrl)
            }
        } else {
            val myChartWebArgs = MyChartWebArgs(
                newUserContext,
                newPatientContext,
                newEncounterContext,
                resultMode.mode,
                mychartWebParams
            )
            val redirectUrl = WebSessionWebServiceAPI.getMyChartUrl(myChartWebArgs)?.url ?: return null
            if (!isDirectUrlCacheDisabled) {
                resultMode.cacheDirectUrl(redirectUrl)
            }
            return WebSessionUrlRequest(redirectUrl)
        }
    }

    /**
     * A null new user counts as a change only if a current user exists; a non-null one counts as a
     * change unless isSameUser matches the current user. The patient is checked by the same rules,
     * and either change makes the result true. Example: same user, null new patient and a current
     * patient set gives true.
     */
    private fun hasUserOrPatientChanged(
        newUserContext: UserContext?,
        newPatientContext: PatientContext?
    ): Boolean {
        return (newUserContext?.let {
            val currentUserContext = sessionContext?.user
            !newUserContext.isSameUser(currentUserContext)
        } ?: (sessionContext?.user != null)).let {
            it || (newPatientContext?.let {
                val currentPatientContext = sessionContext?.patient
                !newPatientContext.isSamePatient(currentPatientContext)
            } ?: (sessionContext?.patient != null))
        }
    }

    /**
     * Adds the encounter to the comparison, using the same null rules as for user and patient.
     */
    private fun hasSessionContextChanged(
        newUserContext: UserContext?,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?
    ): Boolean {
        val differentUserOrPatient = hasUserOrPatientChanged(newUserContext, newPatientContext)
        return differentUserOrPatient || (newEncounterContext?.let {
            val currentEncounterContext = sessionContext?.encounter
            !newEncounterContext.isSameEncounter(currentEncounterContext)
        } ?: (sessionContext?.encounter != null))
    }

    /**
     * Requires an active session. It pings KEEP_ALIVE and then KEEP_ALIVE_ASP, running both even
     * if the first fails, and reschedules the timer only when both succeed. On failure it clears
     * session state (unless the coroutine was cancelled) and returns false, which ends the
     * keep-alive loop.
     */
    private suspend fun keepAlivePing(
        context: Context,
        newUserContext: UserContext?,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?
    ): Boolean {
        ifFalse(hasActiveSession)?.let {
            return false
        }
        try {
            val mcwKeepAliveCompletable = fireBackgroundWebView(context, newUserContext, newPatientContext, newEncounterContext, WebSessionMode.KEEP_ALIVE, true)
            val aspKeepAliveCompletable = fireBackgroundWebView(context, newUserContext, newPatientContext, newEncounterContext, WebSessionMode.KEEP_ALIVE_ASP, true)
            ifFalse(mcwKeepAliveCompletable && aspKeepAliveCompletable)?.let {
                throw TimeoutException()
            }
            scheduleSessionTimeout(context)
            return true
        } catch (e: Exception) {
            if (coroutineContext.isActive) {
                clearCurrentSessionState()
            }
            return false
        }
    }

    /**
     * SSO requests are POSTed without the extra headers, because WebView.postUrl takes only a URL
     * and a body. All other requests are GETs with the configured headers.
     */
    private fun loadSessionRequest(view: WebView, webRequest: WebSessionUrlRequest) {
        if (webRequest.postDataForSso != null) {
            view.postUrl(webRequest.url, webRequest.postDataForSso)
        } else {
            view.loadUrl(webRequest.url, webRequest.httpHeaders)
        }
    }

    private suspend fun setUpSessionIfChanged(
        context: Context,
        newUserContext: UserContext,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?
    ): Boolean {
        // Returns true without any load when none of the contexts changed.
        ifFalse(hasSessionContextChanged(newUserContext, newPatientContext, newEncounterContext))?.let {
            return true
        }
        return setupSessionForPatient(context, newUserContext, newPatientContext, newEncounterContext)
    }

    private suspend fun handleSessionEvent(
        context: Context,
        event: WebSessionEvent
    ):Boolean {
        // Maps each event type to its handler; the returned Boolean is the event's success and
        // feeds startNextEvent. Both cleanup types pass skipCommunityLogout false.
        return when (event.type) {
            WebSessionEvent.SessionEventType.INIT_SESSION -> setupSessionForPatient(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext
            )

            WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION -> cleanUpCurrentWebSession(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext,
                false
            )

            WebSessionEvent.SessionEventType.CLEANUP_SESSION -> cleanUpCurrentWebSession(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext,
                false
            )

            WebSessionEvent.SessionEventType.SWITCH_CONTEXT -> setUpSessionIfChanged(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext
            )

            WebSessionEvent.SessionEventType.KEEP_ALIVE -> keepAlivePing(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext
            )

            WebSessionEvent.SessionEventType.SET_UP_LOGOUT -> setUpLogout(
                event.userContext,
                event.patientContext,
                event.encounterContext
            )

            WebSessionEvent.SessionEventType.CLEAR_SESSION_CONTEXT -> clearCurrentSessionState()

            WebSessionEvent.SessionEventType.SYNCHRONIZE_SESSION_CONTEXT -> updateCurrentSessionInternal(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext
            )

            WebSessionEvent.SessionEventType.SYNCHRONIZE_ENCOUNTER_CONTEXT -> updateCurrentSessionEncounterInternal(
                context,
                event.userContext,
                event.patientContext,
                event.encounterContext
            )
        }
    }

    /**
     * Fetches the LOGOUT-mode URL and stores it as pendingLogoutUrl. It returns false when no
     * organization is selected, updates are suppressed or a logout URL is already pending, so
     * callers must null the field before refreshing it.
     */
    private suspend fun setUpLogout(
        newUserContext: UserContext?,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?
    ): Boolean {
        val applicationApi = ComponentAPIProvider.getInstance()
            .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        ifFalse(
            (applicationApi?.hasSelectedOrganization() ?: false) && !isUpdateSuppressed && pendingLogoutUrl == null
        )?.let {
            return false
        }
        val myChartWebArgs = MyChartWebArgs(
            newUserContext,
            newPatientContext,
            newEncounterContext,
            WebSessionMode.LOGOUT.mode,
            null
        )
        return WebSessionWebServiceAPI.getMyChartUrl(myChartWebArgs)?.url?.let {
            pendingLogoutUrl = it
            true
        } ?: false
    }

    /**
     * Clears the current session state and starts a new web session for the given contexts
     */
    private suspend fun setupSessionForPatient(
        context: Context,
        newUserContext: UserContext,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?
    ): Boolean {
        // The session is cleared before the INIT load, so the old context does not stay in place
        // after a failed load.
        try {
            clearCurrentSessionState()
            val isLoaded = fireBackgroundWebView(context, newUserContext, newPatientContext, newEncounterContext, WebSessionMode.INIT_MODE, false)
            ifFalse(isLoaded)?.let {
                // After a failed load, a patient whose account ID type is REL_ID also triggers a
                // request for full-feature access information through the Authentication
                // component.
                newPatientContext?.patient?.accountIdType?.let {
                    if (it == IAuthenticationComponentAPI.IDType.REL_ID) {
                        ComponentAPIProvider.getInstance()
                            .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)
                            ?.getFullFeatureAccessInformation(context, null)
                    }
                }
                clearCurrentSessionState()
                return false
            }
            // After a successful load, the contexts go through encounter fallback.
            // updateCurrentSessionInternal stores them and schedules the keep-alive when they
            // differ from the just-cleared state.
            return updateCurrentSessionInternal(context, newUserContext, newPatientContext, newEncounterContext)
        } catch (e: Exception) {
            // Clear the session context ahead of any other pending events
            eventQueue.addPriorityEvent(
                WebSessionEvent.clearSessionContext()
            )
            return false
        }
    }

    /**
     * Must run on the main thread, as WebView requires; it is called from
     * withContext(Dispatchers.Main). The application context keeps the WebView from holding an
     * Activity. JavaScript is enabled, mixed content is allowed in compatibility mode, and the
     * client starts its watchdog as soon as it is constructed.
     */
    private fun createWebView(
        context: Context,
        resultMode: WebSessionMode,
        loadingCompleteCallback: CompletableDeferred<Boolean>
    ): WebView {
        //First destroy the old backgroundWebView
        try {
            backgroundWebView?.stopLoading()
            backgroundWebView?.destroy()
        } catch (e: Exception) {
            // Failures while destroying the old web view are ignored
        }
        backgroundWebView = WebView(context.applicationContext).apply {
            settings.javaScriptEnabled = true
            settings.builtInZoomControls = false
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            webChromeClient = WebChromeClient()
            webViewClient = WebSessionManagerWebViewClient(
                resultMode,
                loadingCompleteCallback
            )
        }

        return backgroundWebView!!
    }

    /**
     * Cancels first so that only one keep-alive is pending. An Activity is replaced by its
     * application context, and a null context leaves the timer cancelled and unscheduled.
     */
    private fun scheduleSessionTimeout(context: Context?) {
        cancelSessionTimeout()
        val appContext = (context as? Activity)?.applicationContext
            ?: context
            ?: return
        contextRef = WeakReference(appContext)
        timeoutHandler.postDelayed(timeoutRunnable, sessionTimeoutMillis)
    }

    private fun cancelSessionTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable)
    }

    private suspend fun updateCurrentSessionEncounterInternal(
        context: Context,
        userContext: UserContext,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?
    ): Boolean {
        // Keeps the session only if the user matches and a non-null patient matches; otherwise it
        // clears state and returns false. The encounter is then compared without fallback, so a
        // null encounter replaces a current one.
        val isSameUserAndPatient = userContext.isSameUser(sessionContext?.user)
            && patientContext != null
            && patientContext.isSamePatient(sessionContext?.patient)
        ifAnyFalse(isSameUserAndPatient)?.let {
            clearCurrentSessionState()
            return false
        }
        return updateCurrentSessionInternal(context, userContext, patientContext, encounterContext, false)
    }

    private suspend fun updateCurrentSessionInternal(
        context: Context,
        userContext: UserContext,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?,
        useEncounterFallback: Boolean = true
    ): Boolean {
        // With fallback, the encounter may come from the patient or user; if none is found, only
        // user and patient are compared. Unchanged contexts return true with no side effects.
        // Otherwise cached URLs are dropped, the context is stored, a fresh logout URL is fetched
        // with its result ignored, and the keep-alive is scheduled.
        val fallbackEncounterContext = encounterContext
            ?: (patientContext as? EncounterContext)
            ?: (userContext as? EncounterContext)
        val sessionEncounterContext = if (useEncounterFallback) fallbackEncounterContext else encounterContext
        ifFalse(
            if (useEncounterFallback && sessionEncounterContext == null) {
                hasUserOrPatientChanged(userContext, patientContext)
            } else {
                hasSessionContextChanged(userContext, patientContext, sessionEncounterContext)
            }
        )?.let {
            return true
        }
        WebSessionMode.clearAllCachedUrls()
        sessionContext = SessionContext(userContext, patientContext, sessionEncounterContext)
        // setUpLogout does nothing while pendingLogoutUrl is set, so the field is nulled first.
        pendingLogoutUrl = null
        setUpLogout(userContext, patientContext, sessionEncounterContext)
        scheduleSessionTimeout(context)
        return true
    }

    /**
     * Completes the deferred for one load: true when a success page finishes, false on a main-URL
     * error, or exceptionally with TimeoutException after 3000 ms without a page start or finish.
     */
    private class WebSessionManagerWebViewClient(
        private var resultMode: WebSessionMode,
        private var callback: CompletableDeferred<Boolean>
    ) : WebViewClient() {
        private val timeoutHandler = Handler(Looper.getMainLooper())
        private val timeoutMillis = 3000L
        private val timeoutRunnable = Runnable { callback.completeExceptionally(TimeoutException()) }
        private var lastLoadedUrl: String? = null

        init {
            startTimeout()
        }

        fun cancelTimeout() {
            timeoutHandler.removeCallbacks(timeoutRunnable)
        }

        /**
         * Stops the watchdog before completing. Because CompletableDeferred ignores later
         * completions, only the first outcome counts.
         */
        private fun completeLoad(result: Boolean) {
            timeoutHandler.removeCallbacks(timeoutRunnable)
            callback.complete(result)
        }

        /**
         * Compares the URL's last path segment without regard to case; a URL without path segments
         * never matches.
         */
        private fun Uri.matchesPathSegment(pathSegment: String) =
            lastPathSegment.equals(pathSegment, ignoreCase = true)

        /**
         * Removing before posting keeps a single pending timeout per client, so each navigation
         * step gets a fresh 3000 ms.
         */
        private fun startTimeout() {
            timeoutHandler.removeCallbacks(timeoutRunnable)
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis)
        }

        /**
         * Each finished page restarts the watchdog. Pages whose last segment is in
         * ignorePathSegments count as intermediate steps, and the wait continues. Any other page
         * ends the load with success only if its last segment is in lastPathSegments and its mode
         * parameter is not "error". Example: .../Home?mode=Error gives false, and .../Home gives
         * true when Home is listed.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            val parsedFinishedUrl = Uri.parse(url)
            if (parsedFinishedUrl == null) {
                completeLoad(false)
                view?.destroy()
                return
            }
            startTimeout()
            if (resultMode.ignorePathSegments.any { ignoreSegment ->
                    parsedFinishedUrl.matchesPathSegment(ignoreSegment)
                }) {
                return
            }

            // Lowercasing with Locale.ROOT keeps the check independent of the device locale; a
            // missing mode parameter counts as not "error".
            val wasSuccessfulLoad = parsedFinishedUrl.getQueryParameter("mode")?.lowercase(Locale.ROOT) != "error"
                && resultMode.lastPathSegments.any { successSegment ->
                    parsedFinishedUrl.matchesPathSegment(successSegment)
                }

            completeLoad(wasSuccessfulLoad)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            startTimeout()
            // Records the main URL so the error callbacks can ignore failures of sub-resources.
            lastLoadedUrl = url
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // Only an error on the URL last started fails the load; errors on images, scripts and
            // other requests are ignored.
            if(request?.url.toString() == lastLoadedUrl) {
                completeLoad(false)
            }
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            if(request?.url.toString() != lastLoadedUrl) return

            // Only status codes of 400 or higher fail the load.
            if (errorResponse != null && errorResponse.statusCode >= 400) {
                completeLoad(false)
            }
        }

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            // Any URL containing "favicon" gets an empty PNG response without a network request.
            // Other requests are served from WebViewDeepCache when it has an entry, and otherwise
            // load normally.
            if (request?.url.toString().contains("favicon")) {
                return WebResourceResponse("image/png", null, null)
            }
            return WebViewDeepCache.getCachedResponse(request) ?: super.shouldInterceptRequest(view, request)
        }
    }
}
