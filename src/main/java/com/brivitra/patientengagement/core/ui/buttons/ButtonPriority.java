/*
 * CoreButton.updateAppearance draws any value other than PRIMARY or SECONDARY as TERTIARY.
 */
package com.brivitra.patientengagement.core.ui.buttons;

/**
 * How strongly a button is drawn: PRIMARY filled with its tone color, SECONDARY outlined in it,
 * TERTIARY as text only.
 */
public enum ButtonPriority {
    PRIMARY,
    SECONDARY,
    TERTIARY
}
