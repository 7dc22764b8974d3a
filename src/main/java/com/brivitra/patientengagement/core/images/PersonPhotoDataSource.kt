/*
 * Supplies the photo already held for a person; with no photo, load returns null and ImageLoader
 * reports a failure.
 */
package com.brivitra.patientengagement.core.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.brivitra.patientengagement.core.session.IPEPerson

/**
 * A person's photo: the photo the person's data carries. [ticket] names the photo's blob on the
 * server; a photo known only by its ticket can't be loaded and reports a failure.
 */
class PersonPhotoDataSource(private val person: IPEPerson, private val ticket: String?, private val photo: Bitmap?) : IImageDataSource {

    /**
     * The key holds only the person's identifier, so sources for one person share a cache entry
     * whatever their ticket.
     */
    override fun getCacheKey(): String = "person-photo:" + person.identifier

    override fun load(context: Context): BitmapDrawable? = photo?.let { BitmapDrawable(context.resources, it) }
}
