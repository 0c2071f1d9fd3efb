/*
 * Loads key=value strings for the device locale and caches one instance per bundle name and
 * locale. load reads microedition.locale and turns '-' into '_'; the constructor then tries the
 * resource for the full locale, then for its first two characters, then the base file. get returns
 * the value for a key, upper-cased for keys starting with "menu." when the instance was built with
 * upperMenu.
 */
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Allows loading localized strings from files: bundlename_LOCALE.properties
 */
public final class Localizer {
    private Hashtable strings = new Hashtable();
    private boolean upperMenu = false;
    /**
     * Keyed by bundleKey(name, locale); the first load for a key fixes its upperMenu setting for
     * all later calls.
     */
    private static Hashtable cache = new Hashtable();

    private Localizer(String name, String locale, boolean upperMenu) {
        this.upperMenu = upperMenu;
        LineReader in = null;

        // A missing resource gives a null stream, which makes InputStreamReader throw, so in stays
        // null and the next name is tried; locale en_US tries name_en_US, then name_en, then name.
        // A locale shorter than two characters makes the second attempt throw as well.
        try {
            in = new LineReader(new InputStreamReader(this.getClass().getResourceAsStream("/" + name + "_" + locale + ".properties")));
        } catch (Throwable ignored) {
        }

        if (in == null) {
            try {
                in = new LineReader(new InputStreamReader(this.getClass().getResourceAsStream("/" + name + "_" + locale.substring(0, 2) + ".properties")));
            } catch (Throwable ignored) {
            }
        }

        // Unlike the first two attempts this one is not guarded, so a failure here propagates out
        // of the constructor.
        if (in == null) {
            in = new LineReader(new InputStreamReader(this.getClass().getResourceAsStream("/" + name + ".properties")));
        }

        try {
            String str;
            while ((str = in.readLine()) != null) {
                int separatorIndex;
                // Empty lines are skipped and lines starting with '#' are comments. The key ends at
                // the first '=', so values may contain '='.
                if (str.length() > 0 && str.charAt(0) != '#' && (separatorIndex = str.indexOf('=')) > -1) {
                    // Neither key nor value is trimmed, so spaces around '=' become part of them;
                    // a later duplicate key overwrites an earlier one.
                    this.strings.put(str.substring(0, separatorIndex), str.substring(separatorIndex + 1, str.length()));
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns null for an unknown key.
     */
    public final String get(String name) {
        String str = (String) this.strings.get(name);
        if (str != null && this.upperMenu && name != null && name.startsWith("menu.")) {
            str = str.toUpperCase();
        }

        return str;
    }

    public static Localizer load(String name, boolean upperMenu) {
        if (name == null) {
            return null;
        }
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            locale = "";
        }

        String finalLocale = locale.replace('-', '_');

        String targetKey = bundleKey(name, finalLocale);
        Localizer languageInstance = (Localizer) cache.get(targetKey);
        if (languageInstance == null) {
            languageInstance = new Localizer(name, finalLocale, upperMenu);
            cache.put(bundleKey(name, finalLocale), languageInstance);
            if ((languageInstance = (Localizer) cache.get(targetKey)) == null && targetKey.lastIndexOf('_') > -1) {
                languageInstance = (Localizer) cache.get(targetKey.substring(0, targetKey.lastIndexOf('_')));
            }

            if (languageInstance == null) {
                languageInstance = (Localizer) cache.get(name);
            }
        }

        return languageInstance;
    }

    private static String bundleKey(String name, String locale) {
        // An empty locale gives the bare name; otherwise name and locale are joined by '_', e.g.
        // name_en_US.
        return (locale == null || locale.length() <= 0) ? name : name + "_" + locale;
    }
}
