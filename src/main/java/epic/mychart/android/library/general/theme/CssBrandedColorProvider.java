/*
 * Reads branding CSS into a map of color names to value strings and answers branded color queries
 * from it. The parser keeps only "--WP" property lines, grouped under header lines that contain
 * "#_BrandingSettings", and uses only the block named "Colors". getColor tries the candidate CSS
 * keys from BrandedColorsMap in order and returns the first one that gives a color.
 */
package epic.mychart.android.library.general.theme;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;

import epic.mychart.android.library.utilities.UrlUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CssBrandedColorProvider implements Serializable, IBrandedColorProvider {
    private BrandingCssColors settings;

    public static class BrandingCssColors implements Serializable {
        private Map colors;

        public Map getColors() {
            return colors;
        }

        /**
         * Example: "#_BrandingSettings-Colors {" sets the active header to "Colors", and
         * "--WP-Primary: #123456;" stores "WP-Primary" mapped to "#123456".
         */
        private BrandingCssColors(String css) {
            if (StringUtils.isNullOrWhiteSpace(css)) {
                // Blank CSS gives an empty map, so every lookup returns null.
                colors = new HashMap();
                return;
            }

            final String PairsSeparator = "-";
            final String KeyValuePairSeparator = ":";
            final String Name = "_BrandingSettings";
            final String Prop = "--WP";

            Map headerMap = new HashMap();
            Map kvpResult = new HashMap();
            String activeHeader = null;
            String[] lines = css.split("\n");

            for (String line : lines) {
                line = UrlUtils.trim(line);
                if (line.contains("#" + Name)) {
                    // Saves the previous block when a new header begins. A later header with the
                    // same name replaces the earlier block's map.
                    if (!StringUtils.isNullOrWhiteSpace(activeHeader)) {
                        headerMap.put(activeHeader, kvpResult);
                    }
                    // A header without a name starts a block that is not kept.
                    String[] headerParts = line.split(PairsSeparator, 2);
                    // A header with no "-" gets a null name, so its block is collected but never
                    // saved.
                    activeHeader = headerParts.length < 2 ? null : UrlUtils.trim(headerParts[1].replace("{",""));
                    kvpResult = new HashMap();
                } else if (line.contains(Prop)) {
                    // Split at the first ":" only, so values such as URLs stay whole; a line
                    // without ":" is skipped.
                    String[] values = line.split(KeyValuePairSeparator, 2);
                    if (values.length < 2) {
                        continue;
                    }
                    String key = values[0];
                    String value = values[1];
                    kvpResult.put(UrlUtils.trim(key.replace("--","")), UrlUtils.trim(value.split(";")[0]));
                }
            }

            // The last block has no following header, so it is saved here.
            if (!StringUtils.isNullOrWhiteSpace(activeHeader)) {
                headerMap.put(activeHeader, kvpResult);
            }

            // If no block is named "Colors", colors stays null, which lookupColor treats as no
            // match.
            for (Object entry : headerMap.keySet()) {
                final String colorsType = "Colors";
                String key = (String) entry;

                if (key.equals(colorsType)) {
                    colors = (Map) headerMap.get(key);
                }
            }
        }
    }

    /**
     * Returns null for a missing key; otherwise the stored string is parsed with ColorUtil.
     */
    private Integer lookupColor(String key) {
        if (settings == null || settings.getColors() == null ||
                !settings.getColors().containsKey(key)) {
            return null;
        }

        return ColorUtil.parseColor((String) settings.getColors().get(key));
    }

    public static CssBrandedColorProvider fromCss(String cssContent) {
        CssBrandedColorProvider provider = new CssBrandedColorProvider();
        provider.settings = new BrandingCssColors(cssContent);
        return provider;
    }

    @Override
    public Integer getColor(IPETheme.BrandedColor color) {
        final BrandedColorsMap mapping = BrandedColorsMap.getMapping(color);
        if (mapping == null) {
            return null;
        } else {
            // Keys are tried in the order the mapping lists them, and the first key that gives a
            // color wins.
            for (String candidateKey : mapping.getWebCSSColorKeys()) {
                final Integer maybeColor = lookupColor(candidateKey);
                if (maybeColor != null)
                    return maybeColor;
            }
        }

        return null;
    }
}
