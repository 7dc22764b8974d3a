package com.brivitra.patientengagement.svgrasterizer.components

import com.brivitra.patientengagement.svgrasterizer.ParserEvent

/**
 * Shared rendering properties (paint, transform, clip) for SVG elements,
 * used to pass down attributes to child elements that inherit or override values.
 */
class SvgAttributes(other: SvgAttributes?) {
    /**
     * Each field starts as a copy of the parent's value, so a child inherits everything until it
     * overrides it; a null parent gives all-null fields.
     */
    var stroke : String? = other?.stroke
    var strokeWidth : String? = other?.strokeWidth
    var strokeMiterlimit : String? = other?.strokeMiterlimit
    var strokeLinecap : String? = other?.strokeLinecap
    var strokeLinejoin : String? = other?.strokeLinejoin
    var fill : String? = other?.fill
    var fillOpacity : String? = other?.fillOpacity
    var opacity : String? = other?.opacity
    var transform : String? = other?.transform
    var clipPath : String? = other?.clipPath

    /**
     * Applies one SVG presentation property by name and value, updating this object
     * accordingly. Returns the names of the properties that were applied.
     **/
    private fun applyProperty(name : String, value : String): List<String> {
        val applied: MutableList<String> = ArrayList()

        // Names match case-insensitively; an unrecognized name changes nothing and returns an
        // empty list.
        when (name.lowercase()) {
            "stroke" -> {
                stroke = value
                applied.add("stroke")
            }
            "stroke-width" -> {
                strokeWidth = value
                applied.add("stroke-width")
            }
            "stroke-miterlimit" -> {
                strokeMiterlimit = value
                applied.add("stroke-miterlimit")
            }
            "stroke-linecap" -> {
                strokeLinecap = value
                applied.add("stroke-linecap")
            }
            "stroke-linejoin" -> {
                strokeLinejoin = value
                applied.add("stroke-linejoin")
            }
            "fill" -> {
                fill = value
                applied.add("fill")
            }
            "fill-opacity" -> {
                fillOpacity = value
                applied.add("fill-opacity")
            }
            "opacity" -> {
                opacity = value
                applied.add("opacity")
            }
            "transform" -> {
                // The transform is appended rather than replaced, so an inherited "translate(10)"
                // followed by "scale(2)" becomes "translate(10) scale(2)" and the parent's part
                // stays first.
                transform =
                    if (this.transform != null) {
                        this.transform + " " + value
                    } else {
                        value
                    }
                applied.add("transform")
            }
            "clip-path" -> {
                clipPath = value
                applied.add("clip-path")
            }
            "style" -> {
                // If any declaration is malformed, the style attribute is not reported as
                // applied; the well-formed declarations are still applied
                var isStyleValid = true
                // Inlined property attributes
                val styleAttributes = value.split(";")
                // Each declaration goes through applyProperty again, but only "style" is reported;
                // the names of the inner properties are dropped.
                for (styleAttribute in styleAttributes) {
                    // If style attribute is empty then we keep validity as is
                    if (styleAttribute == "") continue

                    // A declaration whose value itself contains ':' splits into more than two
                    // parts and is treated as malformed, e.g. "fill:red" gives 2 parts but "a:b:c"
                    // gives 3.
                    val attributeKeyValue = styleAttribute.split(":")
                    // Malformed declaration; it is skipped
                    if (attributeKeyValue.size != 2) {
                        isStyleValid = false
                        continue
                    }
                    val key = attributeKeyValue[0].trim()
                    val propertyValue = attributeKeyValue[1].trim()
                    applyProperty(key, propertyValue)
                }
                if (isStyleValid) applied.add("style")
            }
        }

        return applied
    }

    /**
     * Applies each presentation attribute of the event to the corresponding
     * field in this object and returns the names of the applied attributes.
     **/
    fun parseEvent(event: ParserEvent): List<String> {
        val appliedNames: MutableList<String> = ArrayList()
        val entries = event.attributes.entries

        // Attributes are applied in map iteration order, so a later entry overrides an earlier one
        // for the same field, except transform, which accumulates.
        for ((key, value) in entries) {
            appliedNames.addAll(applyProperty(key, value))
        }
        return appliedNames
    }

    companion object {
        /**
         * Merge two SvgAttributes:
         * - If properties are non-null in both, the ones that are present in objectFirst will be kept
         * - If properties are non-null in one, the non-null one will be used.
         */
        fun merge(objectFirst: SvgAttributes?, objectSecond: SvgAttributes?): SvgAttributes {
            // The result is always a new object and never one of the inputs, so changing it leaves
            // both arguments untouched.
            if (objectFirst == null && objectSecond == null) {
                return SvgAttributes(null)
            } else if (objectFirst != null && objectSecond == null) {
                return SvgAttributes(objectFirst)
            } else if (objectSecond != null && objectFirst == null) {
                return SvgAttributes(objectSecond)
            }

            // objectFirst wins field by field, except transforms: objectSecond's (the parent's)
            // comes first and objectFirst's is applied after it, as applyProperty does.
            val merged = SvgAttributes(objectFirst)

            // Simple merges for fields that can be either inherited or set by child
            if (merged.fill == null) {
                merged.fill = objectSecond?.fill
            }

            if (merged.opacity == null) {
                merged.opacity = objectSecond?.opacity
            }

            if (merged.fillOpacity == null) {
                merged.fillOpacity = objectSecond?.fillOpacity
            }

            if (merged.transform == null) {
                merged.transform = objectSecond?.transform
            } else if (objectSecond?.transform != null) {
                merged.transform = objectSecond.transform + " " + merged.transform
            }

            if (merged.stroke == null) {
                merged.stroke = objectSecond?.stroke
            }

            if (merged.strokeWidth == null) {
                merged.strokeWidth = objectSecond?.strokeWidth
            }

            if (merged.strokeMiterlimit == null) {
                merged.strokeMiterlimit = objectSecond?.strokeMiterlimit
            }

            if (merged.strokeLinecap == null) {
                merged.strokeLinecap = objectSecond?.strokeLinecap
            }

            if (merged.strokeLinejoin == null) {
                merged.strokeLinejoin = objectSecond?.strokeLinejoin
            }

            if (merged.clipPath == null) {
                merged.clipPath = objectSecond?.clipPath
            }

            return merged
        }
    }
}
