package com.dalteria.core.system;

/**
 * String values in the app's shared preference file, injectable into the stores.
 */
public interface SharedPreferencesWrapper {

    /**
     * Returns the value stored under the key, or null when there is none.
     */
    String getString(String key);

    /**
     * Stores the value under the key, replacing any earlier one.
     */
    void putString(String key, String value);

    void remove(String key);
}
