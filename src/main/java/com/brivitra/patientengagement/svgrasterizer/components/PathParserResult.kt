/*
 * Pairs the parsed Path with an error message, which is null on success.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

internal data class PathParserResult(
        val path: Path,
        val error: String?
)
