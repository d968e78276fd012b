package com.dalteria.core.system.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalteria.core.configuration.Constant;
import com.dalteria.core.system.SharedPreferencesWrapper;

/**
 * SharedPreferencesWrapper over the same "com.dalteria" file that SharedPreferenceUtil uses.
 * Writes are committed synchronously, as there, so a read right after sees the value.
 */
public class SharedPreferencesWrapperImpl implements SharedPreferencesWrapper {

    private final SharedPreferences preferences;

    public SharedPreferencesWrapperImpl(Context context) {
        // The application context is held, so the wrapper never keeps an activity alive.
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(Constant.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key) {
        // A key that holds a value of another type makes getString throw ClassCastException.
        return preferences.getString(key, null);
    }

    @Override
    public void putString(String key, String value) {
        // commit() returns only after the file is written, so it blocks the calling thread.
        preferences.edit().putString(key, value).commit();
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
