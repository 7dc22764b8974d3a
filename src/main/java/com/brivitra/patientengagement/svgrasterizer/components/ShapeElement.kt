/*
 * Gives every shape one fixed drawing sequence. It merges the element's own attributes with those
 * passed in and resolves the transform matrix. It then builds the subclass's path and creates the
 * paints. Next it transforms the path and the clip path by the same matrix, sets the clip, draws
 * the path once per paint and calls endLayer. Subclasses supply only buildPath, since draw is
 * final. Any failure before drawing returns its message and draws nothing, while an error from
 * buildPath that comes with a path is returned only after drawing.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas
import com.brivitra.patientengagement.svgrasterizer.SvgDocument
import com.brivitra.patientengagement.svgrasterizer.SvgFile
import com.brivitra.patientengagement.svgrasterizer.transforms.TransformResolver

internal abstract class ShapeElement(id: String?, private val attributes: SvgAttributes) : SvgElement(id) {

    final override fun draw(canvas: SvgCanvas, drawingRect: Rect?, svgFile: SvgFile, forSvg: SvgDocument, attributes: SvgAttributes?): String? {
        if (drawingRect == null) {
            return "Invalid ViewBox"
        }

        val mergedAttributes = SvgAttributes.merge(this.attributes, attributes)

        val (matrix, transformError) = TransformResolver.resolve(mergedAttributes.transform, canvas, drawingRect)

        if (transformError != null) {
            return transformError
        }

        if (matrix == null) {
            return "Invalid transform matrix"
        }

        val (path, error) = buildPath()
        // A null path stops the draw with a generic message and discards buildPath's own error
        // text.
        if (path == null) {
            return "Invalid path"
        }
        val presentation = PresentationPaint.createPaint(canvas, drawingRect, mergedAttributes)
        val paintError = presentation.error
        if (paintError != null) {
            return paintError
        }

        path.transform(matrix)

        val (clipPath, clipError) = resolveClipPath(forSvg, mergedAttributes)
        if (clipError != null) {
            return clipError
        }
        // The clip is moved by the same matrix as the shape, so both share one coordinate space.
        clipPath?.transform(matrix)
        canvas.setClipPath(clipPath)

        for (paint in presentation.getPaints()) {
            canvas.drawPath(path, paint)
        }

        canvas.endLayer()

        return error
    }

    abstract fun buildPath(): Pair<Path?, String?>

    private fun resolveClipPath(forSvg: SvgDocument, attributes: SvgAttributes): Pair<Path?, String?> {
        val clipPathAttribute = attributes.clipPath ?: return Pair(null, null)
        if (clipPathAttribute.startsWith("url(#")) {
            try {
                // Index 5 skips "url(#", so "url(#clip1)" gives the key "clip1"; a missing ")"
                // makes substring throw, and its message is returned.
                val key = clipPathAttribute.substring(5, clipPathAttribute.indexOf(")"))
                val path = forSvg.getPath(key) ?: return Pair(null, "Unable to find clip path for key")
                return Pair(path, null)
            } catch (ex: Exception) {
                return Pair(null, ex.message.toString())
            }
        }
        if (clipPathAttribute.startsWith("path('")) {
            try {
                // Index 6 skips "path('", so "path('M0 0 L5 5')" yields "M0 0 L5 5".
                val extractedPath = clipPathAttribute.substring(6, clipPathAttribute.indexOf("')"))
                val (path, error) = PathDataParser(extractedPath).parse()
                if (error != null) {
                    return Pair(null, error)
                }
                return Pair(path, null)
            } catch (ex: Exception) {
                return Pair(null, ex.message.toString())
            }
        }

        return Pair(null, "Invalid Clip Path Pointer")
    }

}
