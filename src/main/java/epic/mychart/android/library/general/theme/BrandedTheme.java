package epic.mychart.android.library.general.theme;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider;
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle;
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.UrlUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Colors resolve in this order: app color resource, CSS color provider, colors derived from
 * setBaseColor, platform default, then black.
 */
public class BrandedTheme implements Serializable, IPETheme {
    private IBrandedAssetsProvider assetsProvider;
    private IBrandedColorProvider colorProvider;
    private ICardStyle interactiveCardStyle;
    private ICardStyle cardStyle;
    private List textStyles;
    private Integer tabTintColor;
    private Integer accentColor;
    private Integer barTintColor;
    private Integer backgroundColor;
    private String themeKey;
    /**
     * Holds the "|||"-joined form that BrandedThemeLoader.parse reads back. It is null when no
     * such form was given.
     */
    public String serialized;

    public BrandedTheme(String assetsDirectory, String language, BrandingPaths brandingPaths, String cssContent) {
        this(assetsDirectory, language, brandingPaths, cssContent, null);
    }

    public BrandedTheme(String assetsDirectory, String language, BrandingPaths brandingPaths, String cssContent, String serialized) {
        // Blank CSS leaves every field unset, including serialized, so the theme reports itself
        // invalid.
        if (StringUtils.isNullOrWhiteSpace(cssContent)) {
            return;
        }

        try {
            themeKey = language;
            // This changes the caller's BrandingPaths. A null brandingPaths throws here; the catch
            // then leaves assetsProvider null and the theme invalid.
            brandingPaths.setBaseUrl(assetsDirectory);
            assetsProvider = brandingPaths;
            if (!UrlUtils.isBlank(cssContent)) {
                colorProvider = CssBrandedColorProvider.fromCss(cssContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.serialized = serialized;
    }

    public BrandedTheme(String themeName, IBrandedColorProvider colorProvider, IBrandedAssetsProvider assetsProvider, ICardStyle cardStyle, ICardStyle interactiveCardStyle, List textStyles) {
        // If any of these three is null, nothing is set and the theme is invalid. Null card and
        // text styles fall back to the IPETheme defaults.
        if (colorProvider == null || assetsProvider == null || themeName == null) {
            return;
        }

        this.colorProvider = colorProvider;
        this.assetsProvider = assetsProvider;
        this.cardStyle = cardStyle;
        this.interactiveCardStyle = interactiveCardStyle;
        this.themeKey = themeName;
        this.textStyles = textStyles;
    }

    public BrandedTheme() {
    }

    public boolean isBrandingValid() {
        // The image, URL and license methods all check this first, and return null, false or fail
        // when it is false.
        return (assetsProvider != null && !StringUtils.isNullOrWhiteSpace(assetsProvider.getAssetsDirectory()) && themeKey != null && colorProvider != null && assetsProvider != null);
    }

    /**
     * Keeps the hue, raises saturation to at least 75 and fixes lightness at 96. For example,
     * HSLuv (250, 40, 50) becomes (250, 75, 96).
     */
    private static int lightenBackgroundColor(HuslColor base) {
        return ColorConverter.huslToBackgroundColor(new HuslColor(base.getHue(), Math.max(base.getSaturation(), 75),
                96));
    }

    /**
     * Caps lightness at 76, so 90 becomes 76 and 50 stays 50.
     */
    private static int makeBarTintColor(HuslColor base) {
        return ColorConverter.huslToColor(new HuslColor(base.getHue(), base.getSaturation(),
                Math.min(base.getLightness(), 76)));
    }

    /**
     * Caps saturation at 60. Lightness drops by 10 and is clamped to 20..45, so 80 becomes 45, 50
     * becomes 40 and 25 becomes 20.
     */
    private static int makeAccentColor(HuslColor base) {
        return ColorConverter.huslToColor(new HuslColor(base.getHue(), Math.min(base.getSaturation(), 60),
                Math.min(Math.max(base.getLightness() - 10, 20), 45)));
    }

    /**
     * Lightness drops by 15 with a cap of 61, so 90 becomes 61 and 50 becomes 35. There is no
     * lower clamp.
     */
    protected static int makeDarkenedColor(HuslColor base) {
        return ColorConverter.huslToColor(new HuslColor(base.getHue(), base.getSaturation(),
                Math.min(base.getLightness() - 15, 61)));
    }

    /**
     * Darkens a color by capping its lightness.
     *
     * @param color The color to process.
     * @return The darkened version of the input color.
     */
    public static int getDarkTextColor(int color) {
        // For example, lightness 70 becomes 35, while colors already at 35 or darker are
        // unchanged.
        HuslColor huslColor = ColorConverter.colorToHusl(color);
        return ColorConverter.huslToColor(new HuslColor(huslColor.getHue(),
                huslColor.getSaturation(), Math.min(huslColor.getLightness(), 35)));
    }

    /**
     * Raises saturation to at least 75. Lightness drops by 10 and is clamped to 30..60, so 80
     * becomes 60 and 35 becomes 30.
     */
    private static int makeTabTintColor(HuslColor base) {
        return ColorConverter.huslToColor(new HuslColor(base.getHue(), Math.max(base.getSaturation(), 75),
                Math.min(Math.max(base.getLightness() - 10, 30), 60)));
    }

    public void setBaseColor(int entryColor) {
        // -1 is treated as no color. As an ARGB int it is opaque white, so white is never used as
        // a base.
        if (entryColor != -1) {
            HuslColor color = ColorConverter.colorToHusl(entryColor);
            // These derived colors are used only as fallbacks in resolveBrandedColor.
            backgroundColor = lightenBackgroundColor(color);
            barTintColor = makeBarTintColor(color);
            accentColor = makeAccentColor(color);
            tabTintColor = makeTabTintColor(color);
        }
    }

    public IBrandedAssetsProvider getAssetsProvider() {
        return assetsProvider;
    }

    @Override
    public String getBackgroundImageUrl() {
        return buildBackgroundImageUrl();
    }

    @Override
    public int getBrandedColor(Context context, IPETheme.BrandedColor colorType) {
        return resolveBrandedColor(context, colorType);
    }

    @Override
    public ICardStyle getCardStyle() {
        return cardStyle != null ? cardStyle : IPETheme.super.getCardStyle();
    }

    /**
     * Loads the image with the supplied key from the assets provider. The listener fails right away if the
     * branding is not valid.
     *
     * @param imageKey        The image key.
     * @param loadingListener The callback for successfully loading or failing to load the image.
     */
    @Override
    public void getImageForKey(String imageKey, ImageLoader.ILoadingListener loadingListener) {
        if (!isBrandingValid()) {
            loadingListener.onFailure();
            return;
        }
        assetsProvider.getImageForKey(imageKey, loadingListener);
    }

    /**
     * Synchronously gets a single image with the supplied key from the local store of the assets provider.
     *
     * @param imageKey The image key.
     * @return An image, or null if the branding is not valid or no image is found.
     */
    @Override
    public Bitmap getImageForKeyFromLocal(String imageKey) {
        if (isBrandingValid() == false) {
            return null;
        }
        return assetsProvider.getImageForKeyFromLocal(imageKey);
    }

    @Override
    public ICardStyle getInteractiveCardStyle() {
        return interactiveCardStyle != null ? interactiveCardStyle : IPETheme.super.getInteractiveCardStyle();
    }

    @Override
    public ITextStyle getTextStyle(final FontRamp fontRamp) {
        final List textStyles = this.textStyles;

        final ITextStyle result;
        if (textStyles != null) {
            ITextStyle targetStyle = null;

            // The first style with a matching ramp wins. With no match, the IPETheme default is
            // used.
            for (final Object textStyle : textStyles) {
                final ITextStyle style = (ITextStyle) textStyle;

                if (style.getFontRamp() == fontRamp) {
                    targetStyle = style;
                    break;
                }
            }

            result = targetStyle;
        } else {
            result = null;
        }

        return result != null ? result : IPETheme.super.getTextStyle(fontRamp);
    }

    /**
     * Gets the directory where the images for this theme can be found.
     */
    public String getImagesDirectory() {
        if (isBrandingValid() == false) {
            return null;
        }
        if (!StringUtils.isNullOrWhiteSpace(assetsProvider.getThemeName())) {
            return assetsProvider.getAssetsDirectory() + assetsProvider.getThemeName();
        }
        // With a blank theme name, this falls back to the same "<language>/images/" layout that
        // BrandingPaths builds by default.
        return assetsProvider.getAssetsDirectory() + themeKey + "/images/";
    }

    /**
     * Returns the color for the given brandedColor type.
     *
     * @param context Context used to resolve resources.
     * @return Color int for the given branded color type.
     */
    public int resolveBrandedColor(Context context, IPETheme.BrandedColor brandedColor) {
        Integer maybeColor = lookupColor(context, brandedColor);

        // Check for "base colors" as fallback
        if (maybeColor == null) {
            // Only these four types have derived fallbacks. They stay null until setBaseColor runs
            // with a color other than -1.
            switch (brandedColor) {
                case BACKGROUND_COLOR:
                    maybeColor = backgroundColor;
                    break;
                case BAR_TINT_COLOR:
                    maybeColor = barTintColor;
                    break;
                case TINT_COLOR:
                case TAB_BAR_SELECTED_ITEM_COLOR:
                    maybeColor = tabTintColor;
                    break;
            }
        }

        // Look up platform default color, if exists
        final BrandedColorsMap mapping = BrandedColorsMap.getMapping(brandedColor);
        if (maybeColor == null && mapping != null) {
            maybeColor = mapping.getDefaultColor(context, this);
        }

        // Otherwise fall back to black
        return maybeColor != null ? maybeColor : context.getResources().getColor(R.color.wp_Black);
    }

    /**
     * Returns dark branded color, which is a darker shade of the color returned by BrandedTheme.getBrandedColor().
     *
     * @param context Context used to resolve resources.
     * @return Dark branded color for the given branded color type.
     */
    public int getDarkBrandedColor(IPETheme.BrandedColor brandedColorType, Context context) {
        int color = resolveBrandedColor(context, brandedColorType);
        // The darker shade comes from capping HSLuv lightness at 35.
        return getDarkTextColor(color);
    }

    /**
     * Gets the personColorIndex-th color from the personColors list.
     *
     * @param context          The current context. Used to get the resources.
     * @param personColorIndex The 1-based index of the color to get.
     */
    public int getPersonColor(Context context, int personColorIndex) {
        // Accepts 1..7, one for each PERSON_COLOR entry. Out-of-range values return 0, which is a
        // transparent ARGB value.
        if (personColorIndex < 1 ||
                personColorIndex >
                        7) {
            return 0;
        } else {
            // All seven colors are resolved on every call.
            return getPersonColors(context)[
                    personColorIndex - 1];
        }
    }

    /**
     * Returns the color specified for the given brandedColor type, or null if neither a color resource nor the color provider gives one
     * @param brandedColor The branded color type being queried
     * @return The color for the given branded color type, or null if none is found
     */
    public Integer lookupColor(Context context, IPETheme.BrandedColor brandedColor) {
        final BrandedColorsMap mapping = BrandedColorsMap.getMapping(brandedColor);
        if (mapping == null) {
            return null;
        }

        // Prefer the color resource given by the mapping
        final Integer brandedAppColorRes = mapping.getBrandedAppColorRes();
        if (brandedAppColorRes != null) {
            try {
                return context.getResources().getColor(brandedAppColorRes);
            } catch (Exception e) {
                // e.g. color resource not found, fall back to the color provider
            }
        }

        return colorProvider != null ? colorProvider.getColor(brandedColor) : null;
    }

    /**
     * Gets the 1-based index of the color from the personColors list that matches the given color.
     *
     * @param context The current context. Used to get the resources.
     * @param color   The color whose index in the personColors list you want.
     * @return The 1-based index of the color matching color, or 0 if no match is found.
     */
    public int getPersonColorIndex(Context context, int color) {
        int personColorIndex;
        // If nothing matches, the loop ends at 8, which maps to 0. When colors repeat, the lowest
        // index wins.
        for (personColorIndex = 1; personColorIndex <= 7; personColorIndex++) {
            if (getPersonColor(context, personColorIndex) == color) {
                break;
            }
        }
        return (personColorIndex <= 7) ? personColorIndex : 0;
    }


    /**
     * @return True if we should turn the ToDo Theme off. Setting found in Branding assets resources.
     */
    @Override
    public boolean shouldTurnOffToDoTheme(Context context) {
        if (!MyChartManager.isBrandedApp()) {
            return false;
        } else {
            // The flag is looked up by name, so the resource is optional. An id of 0 means it is
            // absent and is read as false.
            int resId = context.getResources().getIdentifier("Branding_Turn_Off_Todo_Theme", "bool", context.getPackageName());
            return resId == 0 ? false : context.getResources().getBoolean(resId);
        }
    }

    public int[] getPersonColors(Context context) {
        int[] personColors = new int[7];
        personColors[0] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_1);
        personColors[1] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_2);
        personColors[2] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_3);
        personColors[3] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_4);
        personColors[4] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_5);
        personColors[5] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_6);
        personColors[6] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_7);
        return personColors;
    }

    public String buildBackgroundImageUrl() {
        if (isBrandingValid() == false) {
            return null;
        } else {
            return assetsProvider.getAssetsDirectory() + assetsProvider.getLogoUrl();
        }
    }

    /**
     * Gets the personColorIndex-th color from the personTextColors list.
     *
     * @param context          The current context. Used to get the resources.
     * @param personColorIndex The 1-based index of the color to get.
     */
    public int getPersonTextColor(Context context, int personColorIndex) {
        if (personColorIndex < 1 ||
                personColorIndex >
                        7) {
            return 0;
        } else {
            return getPersonTextColors(context)[
                    personColorIndex - 1];
        }
    }

    public int[] getPersonTextColors(Context context) {
        int[] personTextColors = new int[7];
        personTextColors[0] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_1);
        personTextColors[1] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_2);
        personTextColors[2] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_3);
        personTextColors[3] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_4);
        personTextColors[4] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_5);
        personTextColors[5] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_6);
        personTextColors[6] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_7);
        return personTextColors;
    }

    public boolean isAcordexLicensed() {
        if (!isBrandingValid()) {
            return false;
        } else {
            return assetsProvider.isBrandingEnabled();
        }
    }
}
