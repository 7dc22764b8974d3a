/*
 * Pairs each tone with a color that is parsed once when the enum loads; CoreButton draws with it
 * unless a tone color override is set.
 */
package com.brivitra.patientengagement.core.ui.buttons;

import android.graphics.Color;

/**
 * The color family of a button.
 */
public enum ButtonTone {
    POSITIVE(Color.parseColor("#2e7d32")),
    NEUTRAL(Color.parseColor("#1565c0"));

    private final int color;

    ButtonTone(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
