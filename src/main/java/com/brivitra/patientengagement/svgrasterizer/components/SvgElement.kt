/*
 * Base type for drawable SVG elements. render is the entry point and passes its arguments straight
 * to draw, with viewBox becoming drawingRect and parentAttrs becoming attributes. The default draw
 * draws nothing and returns null, so subclasses override draw to paint.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas
import com.brivitra.patientengagement.svgrasterizer.SvgDocument
import com.brivitra.patientengagement.svgrasterizer.SvgFile

/**
 * Base of all SVG elements. [render] draws the element; it returns a warning, or null.
 */
abstract class SvgElement(val id: String?) {

    open fun render(canvas: SvgCanvas, viewBox: Rect?, svgFile: SvgFile, forSvg: SvgDocument, parentAttrs: SvgAttributes?): String? {
        return draw(canvas, viewBox, svgFile, forSvg, parentAttrs)
    }

    open fun draw(canvas: SvgCanvas, drawingRect: Rect?, svgFile: SvgFile, forSvg: SvgDocument, attributes: SvgAttributes?): String? {
        // A null result means no warning, so an element that overrides neither method renders
        // silently.
        return null
    }
}
