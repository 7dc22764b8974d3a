/*
 * Wraps a drawable already in memory as an image source for ImageLoader.
 */
package com.brivitra.patientengagement.core.images

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

/**
 * An image the app already holds: a drawable resource or a drawable.
 */
class LocalImageDataSource(private val drawable: Drawable, private val cacheKey: String) : IImageDataSource {

    /**
     * identityHashCode ties the key to this drawable object rather than its content.
     */
    constructor(drawable: Drawable) : this(drawable, "drawable:" + System.identityHashCode(drawable))

    /**
     * mutate() gives this source its own drawable state; the !! throws if getDrawable returns
     * null.
     */
    constructor(context: Context, @DrawableRes resourceId: Int) :
        this(ContextCompat.getDrawable(context, resourceId)!!.mutate(), "resource:$resourceId")

    fun get(): Drawable = drawable

    override fun getCacheKey(): String = cacheKey

    /**
     * A BitmapDrawable comes back as is; anything else is drawn into a bitmap at its intrinsic
     * size.
     */
    override fun load(context: Context): BitmapDrawable =
        drawable as? BitmapDrawable ?: BitmapDrawable(context.resources, drawable.toBitmap())
}
