package com.brivitra.patientengagement.core.session.theme.styles;

/**
 * A card style: attributes BorderColor, BorderRadius, DropShadowColor and FillColor.
 */
public interface ICardStyle extends IBaseStyle {
}
