/*
 * Declares the typed accessors for text styles, which turn the string attributes into a color int,
 * a float size and a bold flag.
 */
package com.brivitra.patientengagement.core.session.theme.styles;

/**
 * A text style for one step of the font ramp: attributes FontColor, FontSize and FontWeight.
 */
public interface ITextStyle extends IBaseStyle {
    FontRamp getFontRamp();

    /**
     * The FontColor as a color int; when isEnabled is false, the same color at half opacity.
     */
    int getTextColor(boolean isEnabled);

    /** The FontSize in sp. */
    float getFontSize();

    /** True when the FontWeight is "semibold" or "bold". */
    boolean isBold();
}
