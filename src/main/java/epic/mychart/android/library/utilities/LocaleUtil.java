package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;

import java.util.Locale;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * The app's locale: the one the user or a preference chose, else the server's, else the device's.
 */
public final class LocaleUtil {
    private static final String KEY_CUSTOM_LOCALE = "wp_key_preferences_custom_locale";
    private static PELocale sLocale;

    private LocaleUtil() {
    }

    public static void setLocale(PELocale locale) {
        sLocale = locale;
    }

    /** Applies the chosen locale to the process and to the context's resources. */
    public static void applyLocale(Context context) {
        PELocale locale = getCurrentLocale();
        Locale.setDefault(locale.getLocale());
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale.getLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static void updateAppLocale(Context context) {
        applyLocale(context);
    }

    public static void updateLocale(Context context) {
        applyLocale(context);
    }

    public static void applyLocaleForPhonebookEntry(Context context, IPEPhonebookEntry entry) {
        if (entry instanceof WebServer && ((WebServer) entry).getServerPrimaryLocale() != null && !isLocaleOverridden(context)) {
            setLocale(((WebServer) entry).getServerPrimaryLocale());
        }
        applyLocale(context);
    }

    public static Boolean isLocaleOverridden(Context context) {
        return !UrlUtils.isBlank(HealthLinkUtils.getString(KEY_CUSTOM_LOCALE));
    }

    /** A locale is supported unless the server lists its locales and the current one is not among them. */
    public static boolean isLocaleSupported() {
        LocaleSettings settings = getServerLocaleSettings();
        if (settings == null || settings.getUserSelectableLocales().isEmpty()) {
            return true;
        }
        String language = getCurrentLocale().getLocale().getLanguage();
        for (PELocale locale : settings.getUserSelectableLocales()) {
            if (locale.getLocale().getLanguage().equals(language)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLanguageChangeAvailable(Context context) {
        LocaleSettings settings = getServerLocaleSettings();
        return settings != null && settings.getUserSelectableLocales().size() > 1;
    }

    public static boolean isRightToLeft(Context context) {
        return context != null && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static LocaleSettings getServerLocaleSettings() {
        WebServer server = WebServer.currentServer;
        return server != null ? server.getLocaleSettings() : null;
    }

    public static PELocale getDeviceLocale() {
        return new PELocale(Resources.getSystem().getConfiguration().getLocales().get(0));
    }

    public static PELocale getCurrentLocale() {
        if (sLocale != null) {
            return sLocale;
        }
        String custom = PreferenceUtils.readString(KEY_CUSTOM_LOCALE);
        if (!UrlUtils.isBlank(custom)) {
            return PELocale.fromLanguageTag(custom.equalsIgnoreCase("zz-epic") ? "mn-MN" : custom);
        }
        PELocale server = getServerLocale();
        return server != null ? server : getDeviceLocale();
    }

    public static PELocale getServerLocale() {
        WebServer server = WebServer.currentServer;
        return server != null ? server.getServerPrimaryLocale() : null;
    }

    public static PELocale getDefaultLocale() {
        return getDeviceLocale();
    }

    public static PELocale getFallbackLocale() {
        return PELocale.fromLanguageTag("en-US");
    }

    public static PELocale getOrganizationLocale() {
        return getServerLocale();
    }

    public static PELocale getPreferredLocale() {
        return getCurrentLocale();
    }
}
