package com.dalteria.core.utils;

import java.util.Locale;

/**
 * The device language as sent to the backend and to the places search.
 */
public class DeviceLanguage {

    /**
     * The ISO 639 code of the current locale's language, e.g. "it" or "en".
     */
    public static String getCurrentLanguage() {
        String language = Locale.getDefault().getLanguage();
        // An empty language code, as in the root locale, falls back to "en".
        return StringUtils.hasLength(language) ? language : "en";
    }
}
