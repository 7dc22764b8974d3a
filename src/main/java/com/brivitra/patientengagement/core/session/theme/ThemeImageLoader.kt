package com.brivitra.patientengagement.core.session.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.svg.URLSVGFileWebServiceAPI
import com.brivitra.patientengagement.svgrasterizer.SvgFile
import com.brivitra.patientengagement.svgrasterizer.SvgRasterizer
import com.brivitra.patientengagement.svgrasterizer.SvgResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads the library.svg asset file from [baseImageDirectory], renders its images to bitmaps
 * and caches them, preloading the menu images once the file is loaded.
 */
class ThemeImageLoader(private val baseImageDirectory: String) {
    companion object{
        const val cacheSizeDivisor = 8
        /**
         * The limit counts the bitmaps' KiB: a 256 MiB heap gives 262144 KiB / 8 = 32768 KiB.
         */
        private val bitmapCache: LruCache<String, Bitmap> =
            object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024).toInt() / cacheSizeDivisor) {
                override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
            }

        /** Caches [bitmap] for [key], or removes the cached bitmap if [bitmap] is null. */
        private fun storeBitmap(libSvgFile: SvgFile?, key: String, bitmap: Bitmap?) {
            val cacheKey = cacheKeyFor(libSvgFile, key) ?: return
            if (bitmap == null) {
                // A null result drops any earlier bitmap for the key, so a failed render never
                // leaves a stale image.
                bitmapCache.remove(cacheKey)
            } else {
                bitmapCache.put(cacheKey, bitmap)
            }
        }

        /** Builds the cache key of [key] within [libSvgFile], or null if there is none. */
        private fun cacheKeyFor(libSvgFile: SvgFile?, key: String): String? {
            val fileId = libSvgFile?.getIdentifier() ?: return null
            // Scoping keys by file id, such as "lib#menuHome", keeps bitmaps from one library file
            // from being served for another.
            return fileId + "#" + key
        }

        private fun fetchBitmap(libSvgFile: SvgFile?, key: String): Bitmap? {
            val cacheKey = cacheKeyFor(libSvgFile, key) ?: return null
            return bitmapCache.get(cacheKey)
        }
    }

    /** Returns a pre-rendered, loaded bitmap for [key], or null if not in cache. */
    fun getCachedBitmap(key: String?): Bitmap? {
        if (key == null) return null
        return fetchBitmap(svgFile, key)
    }

    /** Guards the load state, the library file and the pending requests of this loader. */
    private val lock = Any()

    /** Current load state of the SVG library. */
    private var loadStatus: ImageLoadStatus = ImageLoadStatus.UNKNOWN

    /**
     * The SVG library file, once loaded.
     */
    private var svgFile: SvgFile? = null

    /**
     * Resolves the application [Context] from the component API chain.
     */
    private fun resolveContext(): Context? {
        val appCompApi = ComponentAPIProvider.getInstance()
            .getComponentAPI(
                ComponentAPIKey.Application, IApplicationComponentAPI::class.java
            )
        return appCompApi?.getApplicationContext()
    }

    /**
     * Loads an image for the given key from the current SVG library, caches it and notifies the listener.
     *
     * @param key       The SVG key to render.
     * @param listener  Callback invoked on success or failure; may be null to fire-and-forget.
     */
    private fun loadWhenReady(key: String, listener: ImageLoader.ILoadingListener?) {
        val svg = svgFile
        if (svg != null) {
            // The single-thread executor runs renders one at a time, off the calling thread.
            executor.execute {
                val result = svg.render(key)
                // A bitmap rendered with errors is still cached, though the listener below reports
                // failure.
                storeBitmap(svgFile, key, result.bitmap)
                CoroutineScope(Dispatchers.Main).launch {
                    // Success needs both a bitmap and no errors.
                    if (result.bitmap != null && result.errors.isEmpty()) {
                        val context = resolveContext()
                        // Without a context, neither callback fires.
                        if (context != null) {
                            listener?.onSuccess(BitmapDrawable(context.resources, result.bitmap))
                        }
                    } else {
                        listener?.onFailure()
                    }
                }
            }
        } else if (listener != null) {
            listener.onFailure()
        }
    }
    /**
     * Queue of pending image requests made before the library finishes loading.
     * Each entry is a [Pair] of (key, listener).
     */
    private var pendingRequests: MutableList<Pair<String, ImageLoader.ILoadingListener>> = ArrayList()

    /**
     * Preloads every image whose key contains "menu" into the bitmap cache.
     */
    private fun preloadMenuImages(){
        // Without an application context, nothing is preloaded.
        if (resolveContext() == null) return
        svgFile?.getSymbols()?.keys?.forEach { key ->
            if (key.lowercase().contains("menu")) {
                loadWhenReady(key, null)
            }
        }
    }
    /**
     * Eagerly loads the SVG library file on initialization and kicks off menu preloading
     * once the library is ready.
     */
    private fun loadLibrary() {
        // With no rasterizer there is no download, and every later load fails at once.
        if (!SvgRasterizer.isAvailable()) {
            synchronized(lock) {
                loadStatus = ImageLoadStatus.FAILURE
            }
            return
        }
        synchronized(lock) { loadStatus = ImageLoadStatus.LOADING }
        // One separator goes between: "themes/blue" and "themes/blue/" both give "themes/blue/library.svg".
        val url = baseImageDirectory.removeSuffix("/") + "/library.svg"
        URLSVGFileWebServiceAPI.getInstance()
            ?.createWebService(url)
            ?.setOnSuccess { svg ->
                // Library downloaded: preload the menu images and serve the pending requests.
                svg.setUrl(url)
                synchronized(lock) {
                    loadStatus = ImageLoadStatus.SUCCESS
                    svgFile = svg
                    preloadMenuImages()
                    // svgFile is set first, so each replayed request renders instead of failing.
                    for (request in pendingRequests) {
                        loadWhenReady(request.first, request.second)
                    }
                    pendingRequests.clear()
                }
            }
            ?.setOnFailure {
                // Download failed: mark the loader as failed and drain the pending requests.
                synchronized(lock) {
                    loadStatus = ImageLoadStatus.FAILURE
                    // svgFile is still null here, so each queued listener gets onFailure through
                    // loadWhenReady.
                    for (request in pendingRequests) {
                        loadWhenReady(request.first, request.second)
                    }
                    pendingRequests.clear()
                }
            }
            ?.run()
            ?: run { synchronized(lock) { loadStatus = ImageLoadStatus.FAILURE } }
    }

    private val executor: ExecutorService = Executors.newFixedThreadPool(1)

    /**
     * Properties initialize in declaration order, so the executor, queue and state above exist
     * before the download starts.
     */
    init {
        loadLibrary()
    }

    /**
     * Returns a snapshot of all available keys in the loaded SVG library,
     * or an empty list if the library has not loaded yet.
     */
    fun getAvailableKeys(): List<String> {
        // A copy is returned, so callers cannot change the library's symbols.
        val keys: MutableList<String> = ArrayList()
        synchronized(lock) {
            if (loadStatus == ImageLoadStatus.SUCCESS) {
                keys.addAll(svgFile?.getSymbols()?.keys ?: emptyList())
            }
        }
        return keys
    }

    /**
     * Asynchronously loads the bitmap drawable for [key] from the SVG library and
     * delivers it to [listener] on the main thread.
     *
     * If the library is still loading the request is queued and processed once it is ready.
     * Calls [ImageLoader.ILoadingListener.onFailure] immediately if [key] is null or the library
     * failed to load or was never requested.
     */
    fun loadImage(key: String?, listener: ImageLoader.ILoadingListener) {
        if (key == null) {
            listener.onFailure()
            return
        }
        synchronized(lock) {
            when (loadStatus) {
                ImageLoadStatus.SUCCESS -> loadWhenReady(key, listener)
                // UNKNOWN fails like FAILURE; only a load in progress queues the request.
                ImageLoadStatus.FAILURE, ImageLoadStatus.UNKNOWN -> listener.onFailure()
                else -> pendingRequests.add(Pair(key, listener))
            }
        }
    }

    /**
     * Renders [key] from the loaded SVG library on a background thread and passes the result,
     * or a result carrying an error, to [listener] on the main thread.
     *
     * @param key The SVG key to render.
     */
    fun loadImageFromLocal(key: String?, listener: (SvgResult) -> Unit) {
        if (key == null) {
            listener(SvgResult(key, null, listOf("Invalid Key")))
            return
        }
        synchronized(lock) {
            if (loadStatus == ImageLoadStatus.SUCCESS) {
                executor.execute {
                    val result = svgFile?.render(key)
                    CoroutineScope(Dispatchers.Main).launch {
                        if (result == null) {
                            listener(SvgResult(key, null, listOf("Invalid SVG File")))
                        } else {
                            listener(result)
                        }
                    }
                }
                // Returning here means the listener gets exactly one result.
                return
            }
        }
        // Unlike the rendered path, this result is delivered on the calling thread.
        listener(SvgResult(key, null, listOf("SVGS not loaded")))
    }

    }
