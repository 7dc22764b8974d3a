/*
 * Parses a path element's data and applies its fill rule. It returns the parsed path together with
 * any parse error, so a partly parsed path still reaches the caller.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

internal class PathElement(id: String?, private val pathData: String, private val fillRule: String, attributes: SvgAttributes) : ShapeElement(id, attributes) {

    override fun buildPath(): Pair<Path?, String?> {
        return try {
            val result = PathDataParser(pathData).parse()
            result.path.fillType = when (fillRule) {
                "nonzero" -> Path.FillType.WINDING
                "evenodd" -> Path.FillType.EVEN_ODD
                else -> Path.FillType.WINDING
            }
            Pair(result.path, result.error)
        } catch (ex: Exception) {
            // Any exception during parsing yields no path, with the exception's message as the
            // error.
            Pair(null, ex.message.toString())
        }
    }
}
