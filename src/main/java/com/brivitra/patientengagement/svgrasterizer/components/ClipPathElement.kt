/*
 * Exposes a clip path's definitions as a single Path. Drawing this element directly always returns
 * an error string, and clipPath builds a path only when the first definition is a shape.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas
import com.brivitra.patientengagement.svgrasterizer.SvgDocument
import com.brivitra.patientengagement.svgrasterizer.SvgFile

internal class ClipPathElement(id: String?, private val definitions: SvgDocument) : SvgElement(id) {

    override fun draw(canvas: SvgCanvas, drawingRect: Rect?, svgFile: SvgFile, forSvg: SvgDocument, attributes: SvgAttributes?): String? {
        return "Invalid Draw call to clip path"
    }

    val clipPath: Path?
        get() {
            if (definitions.elements.isEmpty()) {
                return null
            }
            val firstElement = definitions.elements.first()
            if (firstElement !is ShapeElement) {
                return null
            }
            // Any error text from buildPath is dropped here, so only the path, possibly null, is
            // passed on.
            return firstElement.buildPath().first
        }
}
