package com.brivitra.patientengagement.svgrasterizer

/**
 * One XML event: the tag name and its attributes in document order. Text events have an empty
 * name and no attributes.
 */
data class ParserEvent(
    val type: EventType,
    val name: String,
    val attributes: Map<String, String>
)
