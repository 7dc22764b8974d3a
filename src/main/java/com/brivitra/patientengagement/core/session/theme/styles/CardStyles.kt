/*
 * Defines the two card styles, which differ only in name and border color; each hands BaseStyle
 * the four card attribute defaults together with the theme's matching style, which may be null.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.session.theme.models.ThemeStyle

abstract class CardStyle(name: String, borderColor: String, themeStyle: ThemeStyle?) : BaseStyle(
    name,
    mapOf("BorderColor" to borderColor, "BorderRadius" to "8.0", "DropShadowColor" to "#33000000", "FillColor" to "#ffffff"),
    themeStyle
), ICardStyle

/** The style "CardView". */
class RegularCardStyle(themeStyle: ThemeStyle? = null) : CardStyle("CardView", "#e0e0e0", themeStyle)

/** The style "InteractiveCardView". */
class InteractiveCardStyle(themeStyle: ThemeStyle? = null) : CardStyle("InteractiveCardView", "#9e9e9e", themeStyle)
