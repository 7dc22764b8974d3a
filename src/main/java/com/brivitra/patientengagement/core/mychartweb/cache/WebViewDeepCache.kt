/*
 * Serves static web files for registered servers from a three-level lookup: a memory map keyed by
 * the full URL, then disc files named by the URL's SHA-256 hash, then a direct HTTP download that
 * also writes to disc. registerUrl must run for a server before any of its files are intercepted.
 * setEnabled turns interception off without clearing anything. Every path that finds a file stores
 * it in memory, so the next request for that URL skips both disc and network.
 */
package com.brivitra.patientengagement.core.mychartweb.cache

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches the static files (scripts, styles, images, fonts) that web pages of the registered
 * servers load, in memory and on disc, so later web views get them without a network request.
 */
object WebViewDeepCache {
    private class CachedFile(val mimeType: String, val bytes: ByteArray)

    /**
     * Matched against the lowercased text after the last dot of the last path segment. So
     * "app.min.JS" matches "js", and a segment without a dot matches nothing.
     */
    private val staticExtensions = setOf("js", "css", "png", "jpg", "jpeg", "gif", "svg", "woff", "woff2", "ttf")
    private val registeredOrigins = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keyed by the whole URL including its query string, so the same file with a different query
     * is fetched and stored separately.
     */
    private val ramCache = ConcurrentHashMap<String, CachedFile>()

    @Volatile
    private var isEnabled = true

    /**
     * Null when the application component is not available. Disc reads and writes are then
     * skipped, and only memory and network are used.
     */
    private val discCacheDir: File?
        get() = getApplicationComponentAPI()?.applicationContext?.cacheDir?.let { File(it, "webview_deep_cache") }

    /** Marks the URL's server as one whose static files are cached. */
    @JvmStatic
    fun registerUrl(url: String) {
        origin(Uri.parse(url))?.let { registeredOrigins.add(it) }
    }

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    @JvmStatic
    fun clearCache() {
        clearRamCache()
        clearDiscCache()
    }

    @JvmStatic
    fun clearRamCache() {
        ramCache.clear()
    }

    @JvmStatic
    fun clearDiscCache() {
        discCacheDir?.deleteRecursively()
    }

    /**
     * The cached file for a GET of a static file of a registered server, loading it on a miss;
     * null for anything else, so the web view loads it itself.
     */
    @JvmStatic
    fun getCachedResponse(request: WebResourceRequest?): WebResourceResponse? {
        val uri = request?.url ?: return null
        val origin = origin(uri)
        val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()
        if (!isEnabled || request.method != "GET" || origin !in registeredOrigins || extension !in staticExtensions) {
            return null
        }
        val url = uri.toString()
        // The order is memory, disc, network. When all three fail, null is returned and the
        // request is left to the web view.
        val file = ramCache[url] ?: readDisc(url) ?: download(url) ?: return null
        ramCache[url] = file
        return WebResourceResponse(file.mimeType, null, ByteArrayInputStream(file.bytes))
    }

    private fun origin(uri: Uri): String? =
        if (uri.scheme == null || uri.authority == null) null else uri.scheme + "://" + uri.authority

    private fun discFile(url: String): File? {
        // The 64-character hex digest gives every URL a fixed-length file name made only of
        // file-safe characters.
        val name = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return discCacheDir?.let { File(it, name) }
    }

    private fun readDisc(url: String): CachedFile? {
        val file = discFile(url)?.takeIf { it.exists() } ?: return null
        // The MIME type is kept in a sibling file with ".type" appended. Without that file the
        // cached bytes count as a miss.
        val mime = File(file.path + ".type").takeIf { it.exists() }?.readText() ?: return null
        return CachedFile(mime, file.readBytes())
    }

    private fun download(url: String): CachedFile? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != 200) {
                null
            } else {
                // Parameters are dropped, so "text/css; charset=utf-8" is stored as "text/css". A
                // missing header gives application/octet-stream.
                val mime = connection.contentType?.substringBefore(';') ?: "application/octet-stream"
                val bytes = connection.inputStream.use { it.readBytes() }
                discFile(url)?.let { file ->
                    file.parentFile?.mkdirs()
                    file.writeBytes(bytes)
                    File(file.path + ".type").writeText(mime)
                }
                CachedFile(mime, bytes)
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }
}
