/*
 * Turns a stream of SVG parser events into a list of drawable elements and then draws them onto an
 * SvgCanvas. parse walks the events once and fills elements, defs and warnings, which render then
 * reads. Each shape gets an SvgAttributes chained to the attributes of its enclosing group.
 * ClipPath and defs blocks are read by nested SvgDocument instances that stop at their closing
 * tag. render maps the viewBox onto a target rectangle through a transform string and asks each
 * element to draw itself, and problems from both stages come back as warning strings rather than
 * exceptions.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Path
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.components.CircleElement
import com.brivitra.patientengagement.svgrasterizer.components.ClipPathElement
import com.brivitra.patientengagement.svgrasterizer.components.EllipseElement
import com.brivitra.patientengagement.svgrasterizer.components.LineElement
import com.brivitra.patientengagement.svgrasterizer.components.PathElement
import com.brivitra.patientengagement.svgrasterizer.components.PolylineElement
import com.brivitra.patientengagement.svgrasterizer.components.RoundRectElement
import com.brivitra.patientengagement.svgrasterizer.components.SvgAttributes
import com.brivitra.patientengagement.svgrasterizer.components.SvgElement
import com.brivitra.patientengagement.svgrasterizer.components.UseElement

/**
 *  Simple SVG document structure sufficient for rendering a limited subset of SVG.
 */
class SvgDocument {

    /**
     * Nothing here assigns this, so reading it before it is set elsewhere throws
     * UninitializedPropertyAccessException.
     */
    lateinit var id: String
    /**
     * render uses it to compute the scale to the target rect, and passes it to elements as the
     * drawing area when no rect is given.
     */
    var viewBox: Rect? = null
    /**
     * Only parse sets this, from defs blocks. getPath searches it, and repeated defs blocks are
     * merged into this single document.
     */
    var defs: SvgDocument? = null
        private set
    /**
     * Filled in document order by parse, and render draws in that same order, so later elements
     * paint over earlier ones.
     */
    val elements: MutableList<SvgElement> = mutableListOf()
    /**
     * Accumulated by parse and by nested clipPath and defs documents. render copies it into its
     * result but never clears it, so every render call reports the same parse warnings again.
     */
    val warnings: MutableList<String> = mutableListOf()

    /**
     * Run through the components and render to the canvas
     *
     * @param svgFile svg file being rendered
     */
    fun render(canvas: SvgCanvas, svgFile: SvgFile, parentAttributes: SvgAttributes?, rect: Rect?): List<String> {
        // Starts from a copy of the parse warnings so that element warnings added below never go
        // into the document's own list.
        val warningList: MutableList<String> = mutableListOf()
        warningList.addAll(warnings)

        // A fresh attributes object chained to the caller's, so the transform written below stays
        // local to this render call.
        var attribs = SvgAttributes(parentAttributes)

        val viewBox = viewBox

        // Scaling happens only when both a target rect and a viewBox exist. Otherwise elements
        // draw in raw viewBox or user units.
        if (rect != null && viewBox != null) {
            // Example: a 200x100 rect and a viewBox of 10 20 100 50 give xScale 2.0 and yScale
            // 2.0, and the transform becomes "scale(2.0 2.0) translate(-10 -20)".
            val xScale = rect.width().toFloat() / viewBox.width().toFloat()
            val yScale = rect.height().toFloat() / viewBox.height().toFloat()

            if (parentAttributes == null) {
                attribs = SvgAttributes(null)
            }

            // The scale is appended after any transform already present, so an existing transform
            // is kept and the scale is added after it.
            // The translate then moves the viewBox origin onto the rect's origin.
            val origin = "translate(${-viewBox.left} ${-viewBox.top})"
            attribs.transform = if (!attribs.transform.isNullOrBlank()) {
                "${attribs.transform} scale($xScale $yScale) $origin"
            } else {
                "scale($xScale $yScale) $origin"
            }
        }

        // Each element gets the rect, or the viewBox when there is none, along with this document
        // and the shared attributes.
        for (element in elements) {
            val elementWarnings = element.render(canvas, rect ?: this.viewBox, svgFile, this, attribs)
            // Blank or null results mean the element drew without issue and add nothing to the
            // list.
            if (!elementWarnings.isNullOrBlank()) {
                warningList.add(elementWarnings)
            }
        }

        return warningList
    }

    /**
     * Looks only at clip paths parsed inside a defs block and returns the first one whose id
     * matches. A clipPath at the top level goes into elements, not defs, so it is not found here.
     * Returns null when there are no defs or no id matches.
     */
    fun getPath(key: String): Path? {
        defs?.elements?.forEach {
            if (it is ClipPathElement && it.id == key) {
                return it.clipPath
            }

        }
        return null
    }

    /**
     * Parse an XML document to fill out the list of components
     */
    fun parse(parser: SvgParser, attributes: SvgAttributes?) {
        try {
            // The first event is read before the loop, and each pass reads the next one at the
            // bottom.
            var evt = parser.nextEvent()
            var svgAttributes = attributes
            // Maps each open group's depth to its attributes. level is -1 when no group is open,
            // so the outermost group is stored at 0.
            val attributeMap = mutableMapOf<Int, SvgAttributes?>()
            var level = -1
            while (evt != null && evt.type != EventType.EndOfDocument) {
                when (evt.type) {
                    EventType.EndTag -> {
                        when (evt.name.lowercase()) {
                            "clippath", "defs", "symbol" -> {
                                // Returning here leaves the parser just past this end tag. A
                                // nested call for clipPath or defs resumes the outer loop at the
                                // following event.
                                return
                            }
                            "g" -> {
                                // Closing a group drops its entry and restores the attributes of
                                // the enclosing group. Example: after <g a><g b></g>, level goes
                                // from 1 back to 0 and attributes revert to those of a. With no
                                // group left open it becomes null, not the attributes argument.
                                attributeMap.remove(level)
                                level--
                                svgAttributes = if (level >= 0) {
                                    attributeMap[level]
                                } else {
                                    null
                                }
                            }
                        }
                    }
                    EventType.StartTag -> {
                        when (evt.name.lowercase()) {
                            "path" -> {
                                // parseEvent fills the attributes it understands and returns the
                                // keys it handled. Only keys outside that set and outside the
                                // cases below produce a warning.
                                val attribs = SvgAttributes(svgAttributes)
                                val parentHandled = attribs.parseEvent(evt)
                                var pathData: String = ""
                                var id: String = ""
                                var fillRule: String = ""

                                for ((key, value) in evt.attributes) {
                                    when (key.lowercase()) {
                                        "class", "data-name", "isolation" -> {
                                        }
                                        "d" -> pathData = value
                                        "id" -> id = value
                                        "fill-rule" -> fillRule = value
                                        else -> {
                                            if (key.lowercase() !in parentHandled) {
                                                warnings.add("Encountered unknown attribute for path: $key")
                                            }
                                        }
                                    }
                                }
                                // A path without usable d data is dropped without a warning,
                                // unlike polygon, rect, circle and ellipse.
                                if (pathData.isNotBlank()) {
                                    elements.add(PathElement(id, pathData, fillRule, attribs))
                                }

                            }
                            "g" -> {
                                // The group's attributes chain to the current ones, so nested
                                // groups inherit styles through the parent links.
                                svgAttributes = SvgAttributes(svgAttributes)

                                val parentHandled = svgAttributes.parseEvent(evt)
                                for ((key, value) in evt.attributes) {
                                    when (key.lowercase()) {
                                        "data-name", "id", "class" -> {
                                        }
                                        else -> {
                                            if (key.lowercase() !in parentHandled) {
                                                // Unknown group attributes are reported with the
                                                // same message text as path attributes.
                                                warnings.add("Encountered unknown attribute for path: $key")
                                            }
                                        }
                                    }
                                }
                                // Pushed after parsing so that the attributes chosen at the
                                // closing tag are the ones this group replaced.
                                level++
                                attributeMap[level] = svgAttributes
                            }
                            "clippath" -> {
                                // No parseEvent call here, so every attribute other than id is
                                // reported as unknown, including style attributes.
                                var id: String = ""

                                for ((key, value) in evt.attributes) {
                                    when (key.lowercase()) {
                                        "id" -> id = value
                                        else -> {
                                            warnings.add("Encountered unknown attribute for clippath: $key")
                                        }
                                    }
                                }

                                val clippaths = SvgDocument()
                                // The nested document starts with null attributes, so the clip
                                // shapes do not inherit the enclosing group's attributes. It
                                // consumes every event up to the matching end tag.
                                clippaths.parse(parser, null)

                                elements.add(ClipPathElement(id, clippaths))

                                // Warnings from the clip path's contents are merged here because
                                // only this document's list reaches render.
                                warnings.addAll(clippaths.warnings)
                            }
                            "polygon" -> {
                                // Polygon points are handed to PolylineElement along with the
                                // inherited attributes.
                                val attribs = SvgAttributes(svgAttributes)
                                val parentHandled = attribs.parseEvent(evt)
                                var points: String = ""
                                var id: String = ""

                                for ((key, value) in evt.attributes) {
                                    when (key.lowercase()) {
                                        "points" -> points = value
                                        "id" -> id = value
                                        "data-name", "class" -> {
                                        }
                                        else -> {
                                            if (key.lowercase() !in parentHandled) {
                                                warnings.add("Encountered unknown attribute for polygon: $key")
                                            }
                                        }
                                    }
                                }
                                if (points.isNotBlank()) {
                                    elements.add(PolylineElement(id, points, attribs))
                                } else {
                                    warnings.add("Encountered invalid parameters for polygon")
                                }
                            }
                            "rect" -> {
                                val attribs = SvgAttributes(svgAttributes)
                                val parentHandled = attribs.parseEvent(evt)
                                var width: String = ""
                                var height: String = ""
                                var x: String = ""
                                var y: String = ""
                                var id: String = ""
                                var rxValue: String = ""
                                var ryValue: String = ""

                                for ((key, value) in evt.attributes) {
                                    when (key.lowercase()) {
                                        "width" -> width = value
                                        "height" -> height = value
                                        "id" -> id = value
                                        "x" -> x = value
                                        "y" -> y = value
                                        "rx" -> rxValue = value
                                        "ry" -> ryValue = value
                                        "data-name", "class" -> {
                                        }
                                        else -> {
                                            if (key.lowercase() !in parentHandled) {
                                                warnings.add("Encountered unknown attribute for rect: $key")
                                            }
                                        }
                                    }
                                }

                                // Only presence is checked. A width or height that does not parse
                                // as a number still creates the element, but with a null size.
                                if (width.isNotBlank() && height.isNotBlank()) {
                                    var rx = rxValue.toFloatOrNull()
                                    var ry = ryValue.toFloatOrNull()

                                    // A single rounding radius is used for both axes. Example:
                                    // rx="4" with no ry gives rx 4 and ry 4, and if neither parses
                                    // both become 0.
                                    if (rx == null && ry != null) {
                                        rx = ry
                                    } else if (ry == null && rx != null) {
                                        ry = rx
                                    }

                                    // Missing or unparsable x and y default to 0, the rect's
                                    // top-left corner at the origin.
                                    elements.add(RoundRectElement(id, x.toFloatOrNull() ?: 0F, y.toFloatOrNull() ?: 0F, width.toFloatOrNull(), height.toFloatOrNull(), rx ?: 0F, ry ?: 0F, attribs))
                                } else {
                                    warnings.add("Encountered invalid parameters for rect")
                                }
                            }
                            "line" -> {
                                val attribs = SvgAttributes(svgAttributes)
                                val parentHandled = attribs.parseEvent(evt)
                                var y1: String = ""
                                var x1: String = ""
                                var x2: String = ""
                                var y2: String = ""
                                var id: String = ""
                                for ((key, value) in evt.attributes) {
                                    when (key.lowercase()) {
                                        "x1" -> x1 = value
                                        "y1" -> y1 = value
                                        "x2" -> x2 = value
                                        "y2" -> y2 = value
                                        "id" -> id = value
                                        "class", "data-name" -> {
                                        }
                                        else -> {
                                            if (key.lowercase() !in parentHandled) {
                                                warnings.add("Encountered unknown attribute for line: $key")
                                            }
                                        }
                                    }
                                }

                                // A line is always added. Any endpoint that is missing or not a
                                // number becomes 0, so a line with no attributes runs from 0,0 to
                                // 0,0.
                                elements.add(
                                    LineElement(
                                        id = id,
                                        x1 = x1.toFloatOrNull() ?: 0f,
                                        y1 = y1.toFloatOrNull() ?: 0f,
                                        x2 = x2.toFloatOrNull() ?: 0f,
                                        y2 = y2.toFloatOrNull() ?: 0f,
                                        attributes = attribs
                                    )
                                )
                            }
                            "circle" -> {
                                val attribs = SvgAttributes(svgAttributes)
                                val parentHandled = attribs.parseEvent(evt)
                                var cx: String = ""
                                var cy: String = ""
                                var id: String = ""
                                var r: String = ""
                                for ((key, value) in evt.attributes) {
                                    when (key.lowercase()) {
                                        "cx" -> cx = value
                                        "cy" -> cy = value
                                        "id" -> id = value
                                        "r" -> r = value
                                        "class", "data-name" -> {
                                        }
                                        else -> {
                                            if (key.lowercase() !in parentHandled) {
                                                warnings.add("Encountered unknown attribute for circle: $key")
                                            }
                                        }
                                    }
                                }

                                // Only cx and r are required. A missing cy passes null to
                                // CircleElement.
                                if (cx.isNotBlank() && r.isNotBlank()) {
                                    elements.add(CircleElement(id, cx.toFloatOrNull(), cy.toFloatOrNull(), r.toFloatOrNull(), attribs))
                                } else {
                                    warnings.add("Encountered invalid parameters for circle")
                                }
                            }
                            "use" -> {
                                // Both href forms are passed through unresolved, and the element
                                // gets a null id even when the tag has one.
                                val attribs = SvgAttributes(svgAttributes)
                                val parentHandled = attribs.parseEvent(evt)
                                var href: String = ""
                                var xlinkHref: String = ""
                                for ((key, value) in evt.attributes) {
                                    when (key.lowercase()) {
                                        "href" -> href = value
                                        "xlink:href" -> xlinkHref = value
                                        else -> {
                                            if (key.lowercase() !in parentHandled) {
                                                warnings.add("Encountered unknown attribute for use: $key")
                                            }
                                        }
                                    }
                                }

                                // The reference is kept as text here, and nothing in parse checks
                                // that the target exists.
                                elements.add(UseElement(null, href, xlinkHref, attribs))
                            }
                            "ellipse" -> {
                                val attribs = SvgAttributes(svgAttributes)
                                val parentHandled = attribs.parseEvent(evt)
                                var cx: String = ""
                                var cy: String = ""
                                var rx: String = ""
                                var ry: String = ""
                                var id: String = ""
                                for ((key, value) in evt.attributes) {
                                    when (key.lowercase()) {
                                        "cx" -> cx = value
                                        "cy" -> cy = value
                                        "rx" -> rx = value
                                        "ry" -> ry = value
                                        "id" -> id = value
                                        "class", "data-name" -> {
                                        }
                                        else -> {
                                            if (key.lowercase() !in parentHandled) {
                                                warnings.add("Encountered unknown attribute for ellipse: $key")
                                            }
                                        }
                                    }
                                }

                                // cx, rx and ry must be present, but cy is optional and passes
                                // null when missing.
                                if (cx.isNotBlank() && rx.isNotBlank() && ry.isNotBlank()) {
                                    elements.add(EllipseElement(id, cx.toFloatOrNull(), cy.toFloatOrNull(), rx.toFloatOrNull(), ry.toFloatOrNull(), attribs))
                                } else {
                                    warnings.add("Encountered invalid parameters for ellipse")
                                }
                            }
                            "defs" -> {
                                // The defs block is read by its own nested document with null
                                // attributes, up to its closing tag.
                                val defs = SvgDocument()
                                defs.parse(parser, null)
                                // A later defs block adds its elements after those of the earlier ones.
                                this.defs?.let { defs.elements.addAll(0, it.elements) }
                                // The merged document replaces the earlier one, so this.defs
                                // always holds every defs block parsed so far.
                                this.defs = defs
                                warnings.addAll(defs.warnings)
                            }
                            else -> {
                                // Only the tag is reported. Its child start tags are still read by
                                // this loop as though they were direct children of the current
                                // group.
                                warnings.add("Encountered unknown SVG component: ${evt.name}")
                            }
                        }
                    }
                    else -> {
                    }
                }
                // Events other than start and end tags, such as text, are skipped by the empty
                // branch above.
                evt = parser.nextEvent()
            }
        } catch (exception: Exception) {
            // Malformed input ends parsing with a warning; elements and warnings gathered so far are
            // kept
            warnings.add("Encountered invalid SVG: ${exception.message}")
        }
    }
}
