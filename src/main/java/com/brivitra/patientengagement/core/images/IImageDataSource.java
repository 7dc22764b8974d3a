package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

/**
 * Where an image comes from, for {@link ImageLoader}.
 */
public interface IImageDataSource {
    /** The key of the image in the loader's cache. */
    String getCacheKey();

    /** Loads the image (may block; the loader calls it off the main thread), or null when there is none. */
    BitmapDrawable load(Context context);
}
