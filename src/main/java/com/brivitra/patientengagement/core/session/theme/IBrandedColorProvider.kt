package com.brivitra.patientengagement.core.session.theme

import com.brivitra.patientengagement.core.session.IPETheme

/**
 * Source of a theme's branded colors.
 */
interface IBrandedColorProvider {
    /** The color for [color], or null when this provider does not define it. */
    fun getColor(color: IPETheme.BrandedColor): Int?
}
