/*
 * Wraps Android's XmlPullParser and turns each state into a ParserEvent with attributes in
 * document order. svgDepth counts open svg tags to tell the root from nested ones. In
 * <svg><symbol/><svg></svg></svg>, the root start sets depth 1 and is returned. The symbol and the
 * inner svg (depth 2) go to the handler. The inner end tag drops the depth to 1 and comes back as
 * </symbol>, and the root end tag drops it to 0 and is returned as itself.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

/**
 * Reads SVG XML as [ParserEvent]s. Namespaces are not processed, so prefixed names such as
 * "xlink:href" keep their prefix.
 *
 * A `<symbol>` or nested `<svg>` start tag is handed to [nestedDocumentHandler] (when set) instead
 * of being returned; the handler parses the nested document from this same parser. The end tag of
 * a nested `<svg>` is returned as a `</symbol>` end tag, which ends that nested parse.
 */
class SvgParser(input: InputStream) {
    private val parser: XmlPullParser = Xml.newPullParser().apply {
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // A null encoding lets the pull parser detect it from the input.
        setInput(input, null)
    }

    var nestedDocumentHandler: ((ParserEvent) -> Unit)? = null

    private var svgDepth = 0

    fun nextEvent(): ParserEvent? {
        val event = readEvent() ?: return null
        val handler = nestedDocumentHandler
        if (event.type == EventType.StartTag && handler != null) {
            val name = event.name.lowercase()
            if (name == "svg") svgDepth++
            if (name == "symbol" || (name == "svg" && svgDepth > 1)) {
                // After the handler returns, reading continues from wherever it left the parser,
                // so the caller gets the following event instead of this start tag.
                handler(event)
                return nextEvent()
            }
        } else if (event.type == EventType.EndTag && event.name.lowercase() == "svg") {
            svgDepth--
            if (svgDepth >= 1) {
                return ParserEvent(EventType.EndTag, "symbol", emptyMap())
            }
        }
        return event
    }

    private fun readEvent(): ParserEvent? {
        return when (parser.next()) {
            XmlPullParser.START_DOCUMENT -> ParserEvent(EventType.StartDocument, "", emptyMap())
            XmlPullParser.START_TAG -> {
                val attributes = LinkedHashMap<String, String>()
                for (i in 0 until parser.attributeCount) {
                    attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                }
                ParserEvent(EventType.StartTag, parser.name, attributes)
            }
            XmlPullParser.END_TAG -> ParserEvent(EventType.EndTag, parser.name, emptyMap())
            XmlPullParser.END_DOCUMENT -> ParserEvent(EventType.EndOfDocument, "", emptyMap())
            else -> ParserEvent(EventType.Text, "", emptyMap())
        }
    }
}
