/*
 * Callbacks ImageLoader posts back; the data source comes along so one listener can tell several
 * images apart.
 */
package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * Told, on the main thread, when an image of an {@link IImageDataSource} has loaded or failed to load.
 */
public interface IImageLoaderListener {
    void onImageLoaded(BitmapDrawable bitmap, IImageDataSource imageDataSource);

    void onImageLoadFailed(IImageDataSource imageDataSource);
}
