/*
 * Declares the read side shared by card and text styles: callers list the attribute keys and then
 * look each value up by key.
 */
package com.brivitra.patientengagement.core.session.theme.styles;

import java.util.List;

/**
 * A named theme style whose attributes are string key/value pairs, as in the theme settings JSON.
 */
public interface IBaseStyle {
    String getName();

    List<String> getAttributeKeys();

    /**
     * The attribute's value, or "" when the style has no such attribute.
     */
    String getAttributeValue(String key);
}
