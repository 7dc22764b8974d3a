package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas
import com.brivitra.patientengagement.svgrasterizer.SvgDocument
import com.brivitra.patientengagement.svgrasterizer.SvgFile

/**
 * Represents an SVG <code>use</code> element, which references and renders a previously defined element.
 */
class UseElement(
    id: String?,
    private val href: String,
    private val xlinkHref: String,
    private val attributes: SvgAttributes,
) : SvgElement(id) {

    /**
     * href is tried before xlinkHref, and only "#id" fragment references resolve; any other form
     * gives null.
     */
    private fun resolveTargetId(): String? {
        if (!extractFragment(href).isNullOrBlank()) {
            return extractFragment(href)
        } else if (!extractFragment(xlinkHref).isNullOrBlank()) {
            return extractFragment(xlinkHref)
        } else {
            return null
        }
    }
    // Returns the id after a leading '#', or null if there is none
    private fun extractFragment(href: String): String? {
        return if (href.startsWith("#")) href.substring(1) else null
    }
    override fun render(
        canvas: SvgCanvas,
        viewBox: Rect?,
        svgFile: SvgFile,
        forSvg: SvgDocument,
        parentAttrs: SvgAttributes?,
    ): String? {

        // Defs are searched first, and the target is rendered with this element's attributes only;
        // parentAttrs is not merged on this path.
        val target =
            forSvg.defs?.elements?.firstOrNull { it.id != null && it.id == resolveTargetId() }
        if (target != null) {
            return target.render(canvas, viewBox, svgFile, forSvg, this.attributes)
        }

        // If can't find in defs, check if the href matches any important ID.
        // If nested ID is used, means it is in a nested SVG
        val nestedSvg = svgFile.svgsById[resolveTargetId()]
        if (nestedSvg == null) {
            return "No SVG found for href link"
        }

        // This element's values take precedence over the parent's for every field.
        val mergedAttrs = SvgAttributes.merge(this.attributes, parentAttrs)

        // The nested render's list is joined with ", "; an empty list gives an empty string, not
        // null.
        return nestedSvg.render(canvas, svgFile, mergedAttrs, viewBox).joinToString(", ")
    }
}
