/*
 * Lists the five kinds of event that SvgParser makes from XML pull-parser states.
 */
package com.brivitra.patientengagement.svgrasterizer

/**
 * Kind of a [ParserEvent].
 */
enum class EventType {
    StartDocument,
    StartTag,
    EndTag,
    Text,
    EndOfDocument
}
