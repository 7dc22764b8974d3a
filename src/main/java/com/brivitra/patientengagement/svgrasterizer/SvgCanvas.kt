/*
 * Wraps an Android Canvas over a bitmap. Clip layers nest through the canvas's save and restore.
 * matrix is only stored here, for callers to read and set.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path

/**
 * Drawing surface over a [Bitmap]. [matrix] is the transform last resolved for the element being
 * drawn, so lengths such as stroke widths scale with it.
 */
class SvgCanvas(val bitmap: Bitmap) {
    private val canvas = Canvas(bitmap)

    var matrix: Matrix = Matrix()

    /**
     * Starts a layer clipped to [path] (unclipped when null); [endLayer] ends it.
     */
    fun setClipPath(path: Path?) {
        // Saving even without a clip keeps every setClipPath paired with exactly one endLayer.
        canvas.save()
        if (path != null) {
            canvas.clipPath(path)
        }
    }

    fun drawPath(path: Path, paint: Paint) {
        canvas.drawPath(path, paint)
    }

    fun endLayer() {
        canvas.restore()
    }
}
