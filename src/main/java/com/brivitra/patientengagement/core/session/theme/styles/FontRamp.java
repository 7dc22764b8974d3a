/*
 * Names the eight text-size steps; each has one TextStyle subclass, and StyleProvider lists one
 * style per step.
 */
package com.brivitra.patientengagement.core.session.theme.styles;

public enum FontRamp {
    Display,
    H1,
    H2,
    H3,
    H4,
    Body,
    Subtle,
    Link
}
