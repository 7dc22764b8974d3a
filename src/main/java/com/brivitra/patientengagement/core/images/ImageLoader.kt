/*
 * loadImage runs a source's load on a worker thread, caches the bitmap under the source's cache
 * key and posts the outcome to the main thread; getBitmap and removeFromCache use the same key, so
 * it must not change between loading and lookup.
 */
package com.brivitra.patientengagement.core.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.brivitra.patientengagement.core.session.IPEOrganization
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads images of [IImageDataSource]s off the main thread and keeps the loaded bitmaps in a
 * memory cache (an eighth of the heap).
 */
object ImageLoader {

    /** Told, on the main thread, when an image has loaded or failed to load. */
    interface ILoadingListener {
        fun onSuccess(drawable: Drawable)

        fun onFailure()
    }

    /**
     * Sizes are in KiB: a 256 MiB heap gives 262144 / 8 = 32768 KiB, and a 1000×1000 ARGB_8888
     * bitmap counts as 4000000 / 1024 = 3906.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    /**
     * At most two loads run at once; later requests wait in order.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Loads the image of [dataSource], caches it and tells [listener] on the main thread.
     */
    @JvmStatic
    fun loadImage(context: Context, dataSource: IImageDataSource, listener: IImageLoaderListener?) {
        // The application context keeps queued work from holding an activity.
        val appContext = context.applicationContext ?: context
        executor.execute {
            // An exception from load counts as a failure, like a null result.
            val drawable = try {
                dataSource.load(appContext)
            } catch (e: Exception) {
                null
            }
            // A drawable with a null bitmap is not cached but is still reported as loaded.
            drawable?.bitmap?.let { cache.put(dataSource.cacheKey, it) }
            mainHandler.post {
                if (drawable != null) {
                    listener?.onImageLoaded(drawable, dataSource)
                } else {
                    listener?.onImageLoadFailed(dataSource)
                }
            }
        }
    }

    /**
     * The cached bitmap of [dataSource], or null when it has not been loaded. The cache keys of
     * person photos hold the person's identifier, which is unique within [organization], the one
     * organization whose people are loaded.
     */
    @JvmStatic
    fun getBitmap(dataSource: IImageDataSource, organization: IPEOrganization?): Bitmap? = cache.get(dataSource.cacheKey)

    @JvmStatic
    fun removeFromCache(dataSource: IImageDataSource) {
        cache.remove(dataSource.cacheKey)
    }
}
