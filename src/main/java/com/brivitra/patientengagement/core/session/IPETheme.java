/*
 * Declares the branding a theme supplies: colors by BrandedColor, a background image URL, images
 * by key, and a to-do theme switch. The default methods return the standard card and text styles
 * from StyleProvider, built from a new ThemeSettings on each call. They also map a person color
 * index to a BrandedColor constant found by name, so implementers only need getBrandedColor for
 * person colors.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle;
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle;
import com.brivitra.patientengagement.core.session.theme.styles.StyleProvider;

/**
 * An organization's branding: colours, card and text styles, and images.
 */
public interface IPETheme {
    int getBrandedColor(Context context, BrandedColor brandedColor);

    String getBackgroundImageUrl();

    /** The default card style; themes with their own override it. */
    default ICardStyle getCardStyle() {
        return StyleProvider.getPrimaryStyle(new ThemeSettings());
    }

    default ICardStyle getInteractiveCardStyle() {
        // As with getCardStyle, each call builds a new ThemeSettings, so this default does not
        // depend on any theme data.
        return StyleProvider.getSecondaryStyle(new ThemeSettings());
    }

    default ITextStyle getTextStyle(FontRamp fontRamp) {
        return StyleProvider.getDefaultTextStyle(fontRamp);
    }

    /** The theme's color of person (proxy) index 1..7, or 0 for another index. */
    default int getPersonColor(Context context, int personColorIndex) {
        // The constant is found by name, so index 3 looks up PERSON_COLOR_3. The range check keeps
        // valueOf from getting a name with no constant, which would throw
        // IllegalArgumentException.
        return personColorIndex < 1 || personColorIndex > 7 ? 0
                : getBrandedColor(context, BrandedColor.valueOf("PERSON_COLOR_" + personColorIndex));
    }

    /** The theme's text color of person (proxy) index 1..7, or 0 for another index. */
    default int getPersonTextColor(Context context, int personColorIndex) {
        // Same lookup for text colors: index 7 gives PERSON_TEXT_COLOR_7, while index 8 gives 0
        // without calling getBrandedColor.
        return personColorIndex < 1 || personColorIndex > 7 ? 0
                : getBrandedColor(context, BrandedColor.valueOf("PERSON_TEXT_COLOR_" + personColorIndex));
    }

    void getImageForKey(String imageKey, ImageLoader.ILoadingListener loadingListener);

    Bitmap getImageForKeyFromLocal(String imageKey);

    boolean shouldTurnOffToDoTheme(Context context);

    /**
     * The numbered PERSON_ constants are found by building their names at run time. Renaming one
     * or changing the numbering breaks the person color lookups only when they run.
     */
    enum BrandedColor {
        UNKNOWN,
        BACKGROUND_COLOR,
        BAR_BUTTON_COLOR,
        BAR_TEXT_COLOR,
        BAR_TINT_COLOR,
        HEADER_BACKGROUND_COLOR,
        HEADER_TEXT_COLOR,
        INCONCLUSIVE_BUTTON_COLOR,
        INFORMATIONAL_BACKGROUND_COLOR,
        LEGACY_HEADER_BACKGROUND_COLOR,
        LINK_COLOR,
        LOGIN_BUTTON_COLOR,
        LOGIN_BUTTON_TEXT_COLOR,
        NEGATIVE_BACKGROUND_COLOR,
        NEGATIVE_BUTTON_COLOR,
        NEGATIVE_BUTTON_TEXT_COLOR,
        NEGATIVE_TEXT_COLOR,
        NEUTRAL_BUTTON_COLOR,
        NEUTRAL_BUTTON_TEXT_COLOR,
        PERSON_COLOR_1,
        PERSON_COLOR_2,
        PERSON_COLOR_3,
        PERSON_COLOR_4,
        PERSON_COLOR_5,
        PERSON_COLOR_6,
        PERSON_COLOR_7,
        PERSON_TEXT_COLOR_1,
        PERSON_TEXT_COLOR_2,
        PERSON_TEXT_COLOR_3,
        PERSON_TEXT_COLOR_4,
        PERSON_TEXT_COLOR_5,
        PERSON_TEXT_COLOR_6,
        PERSON_TEXT_COLOR_7,
        POSITIVE_BACKGROUND_COLOR,
        POSITIVE_BUTTON_COLOR,
        POSITIVE_BUTTON_TEXT_COLOR,
        POSITIVE_TEXT_COLOR,
        SIGNUP_BUTTON_COLOR,
        SIGNUP_BUTTON_TEXT_COLOR,
        STATUS_BAR_TINT_COLOR,
        TAB_BAR_SELECTED_ITEM_COLOR,
        TINT_COLOR,
        UNREAD_INDICATOR_COLOR,
        UNREAD_INDICATOR_DOT_COLOR,
        WARNING_BACKGROUND_COLOR
    }
}
