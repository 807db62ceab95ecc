/*
 * Adapts the app's SharedPreferences interface onto Android's SharedPreferences, with a typed
 * getter and put overload for each kind of value it stores. Every call looks the file up again
 * through preferences() rather than keeping it, so the injected context must be set before any
 * method runs.
 */
package com.obletec.howler.lib;

import android.content.Context;

import com.google.inject.Inject;
import com.obletec.howler.service.SharedPreferences;

import java.util.Set;

/**
 * The app's settings in a private Android SharedPreferences file. Writes are visible at once;
 * sync waits until they are on disk. Missing keys read as null, false or 0.
 */
public class SharedPreferencesImpl implements SharedPreferences {
    private static final String NAME = "howler_preferences";

    @Inject Context context;

    @Override
    public String getString(String key) {
        return preferences().getString(key, null);
    }

    @Override
    public void put(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        preferences().edit().putString(key, value).apply();
    }

    @Override
    public void put(String key, Set<String> stringSet) {
        preferences().edit().putStringSet(key, stringSet).apply();
    }

    @Override
    public Set<String> getStringSet(String key) {
        // Android's documentation says the returned set must not be modified, so copy it before
        // changing it.
        return preferences().getStringSet(key, null);
    }

    @Override
    public boolean getBoolean(String key) {
        // Delegates with false, so a missing key and a stored false read the same.
        return getBoolean(key, false);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    @Override
    public void put(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    @Override
    public float getFloat(String key) {
        return preferences().getFloat(key, 0);
    }

    @Override
    public void put(String key, float value) {
        preferences().edit().putFloat(key, value).apply();
    }

    @Override
    public long getLong(String key) {
        // Delegates with 0, so a missing key and a stored 0 cannot be told apart.
        return getLong(key, 0);
    }

    @Override
    public long getLong(String key, long defValue) {
        return preferences().getLong(key, defValue);
    }

    @Override
    public void put(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    @Override
    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    @Override
    public void clear() {
        preferences().edit().clear().apply();
    }

    @Override
    public void sync() {
        // commit() writes on the calling thread and blocks until it finishes.
        preferences().edit().commit();
    }

    private android.content.SharedPreferences preferences() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
