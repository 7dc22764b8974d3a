package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Bitmap

/**
 * The bitmap rendered for [imageKey], with the parse and render warnings. The bitmap is null when
 * nothing could be rendered.
 */
data class SvgResult(
    val imageKey: String?,
    val bitmap: Bitmap?,
    val errors: List<String>
)
