/*
 * Builds SvgDocuments from an SvgParser and renders them by id. The constructor registers
 * parseDocument as the nested-document handler, then skips events up to the first svg start tag
 * and parses it as the root. Symbols and nested svgs met inside it are parsed into their own
 * documents through that handler, recursively. render looks up a document, sizes a bitmap from its
 * viewBox and scale, and gathers the errors.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Bitmap
import android.graphics.Rect
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * A parsed SVG file. The root `<svg>`, each `<symbol>` and each nested `<svg>` becomes an
 * [SvgDocument]; those with an id are kept in [svgsById], and [render] draws one of them into a
 * bitmap of its viewBox size times [scale].
 */
class SvgFile(parser: SvgParser, private val scale: Float = 1f) {
    private val documents = LinkedHashMap<String, SvgDocument>()
    /**
     * A read-only view of documents rather than a copy, so it fills as parsing goes on.
     */
    val svgsById: Map<String, SvgDocument> = documents
    private var url: String? = null

    init {
        // The handler is set before the first read, so no nested tag reaches the root document's
        // parse.
        parser.nestedDocumentHandler = { event -> parseDocument(parser, event) }
        var event = parser.nextEvent()
        while (event != null && event.type != EventType.EndOfDocument) {
            if (event.type == EventType.StartTag && event.name.lowercase() == "svg") {
                // The root document reads on to the end of the file
                parseDocument(parser, event)
                break
            }
            event = parser.nextEvent()
        }
    }

    private fun parseDocument(parser: SvgParser, start: ParserEvent) {
        val document = SvgDocument()
        val attributes = start.attributes.mapKeys { it.key.lowercase() }
        // Keys were lowercased, so "viewBox" matches here. Without a usable viewBox, width "24px"
        // and height "16" give Rect(0,0,24,16); an empty result leaves the viewBox null, and
        // render then refuses it.
        document.viewBox = parseViewBox(attributes["viewbox"])
            ?: Rect(0, 0, parseLength(attributes["width"]), parseLength(attributes["height"]))
                .takeIf { !it.isEmpty }
        val id = attributes["id"]
        if (!id.isNullOrBlank()) {
            document.id = id
            documents[id] = document
        }
        document.parse(parser, null)
    }

    private fun parseViewBox(value: String?): Rect? {
        // Spaces or commas separate the numbers, so "0,0 24 24" gives Rect(0,0,24,24). Any
        // non-number, or a count other than four, gives null.
        val numbers = value?.trim()?.split(Regex("[\\s,]+"))?.map { it.toFloatOrNull() ?: return null } ?: return null
        if (numbers.size != 4) return null
        return Rect(numbers[0].roundToInt(), numbers[1].roundToInt(),
            (numbers[0] + numbers[2]).roundToInt(), (numbers[1] + numbers[3]).roundToInt())
    }

    /**
     * "12.6px" gives 13; values such as "50%" don't parse and give 0.
     */
    private fun parseLength(value: String?): Int = value?.removeSuffix("px")?.toFloatOrNull()?.roundToInt() ?: 0

    fun setUrl(url: String) {
        this.url = url
    }

    /** The url the file was loaded from, which tells one library file from another. */
    fun getIdentifier(): String? = url

    fun getSymbols(): Map<String, SvgDocument> = svgsById

    /**
     * Renders the document with id [key].
     */
    fun render(key: String): SvgResult {
        val document = svgsById[key] ?: return SvgResult(key, null, listOf("No SVG found for key: $key"))
        val viewBox = document.viewBox ?: return SvgResult(key, null, listOf("Missing viewBox for key: $key"))
        return try {
            // Sizes round up: a 24-wide viewBox at scale 1.3 gives 31.2, so the bitmap is 32 wide.
            val width = ceil(viewBox.width() * scale).toInt()
            val height = ceil(viewBox.height() * scale).toInt()
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val errors = document.render(SvgCanvas(bitmap), this, null, Rect(0, 0, width, height))
            SvgResult(key, bitmap, errors)
        } catch (e: Exception) {
            SvgResult(key, null, listOf(e.toString()))
        }
    }
}
