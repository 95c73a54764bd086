// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public class I18n {
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();

    /** The host fills this from each loaded namespace's assets/<namespace>/lang/en_us.json. */
    public static void setTranslations(Map<String, String> translations) {
        TRANSLATIONS.clear();
        TRANSLATIONS.putAll(translations);
    }

    /** get: the translation formatted with the arguments, or the key itself when none exists. */
    public static String m_118938_(String key, Object... args) {
        String value = TRANSLATIONS.get(key);
        if (value == null) return key;
        try {
            return args.length == 0 ? value : String.format(value, args);
        } catch (RuntimeException e) {
            return "Format error: " + value;
        }
    }
}
