/*
 * Declares typed key-value storage for strings, string sets, booleans, floats and longs, with
 * removal, clearing and sync. Only getBoolean and getLong have overloads that take a default
 * value.
 */
package com.obletec.howler.service;

import java.util.Set;

public interface SharedPreferences {

    String PREF_FAST_PLAYBACK = "pref_fast_playback";

    String getString(String key);

    void put(String key, String value);

    void put(String key, Set<String> stringSet);

    Set<String> getStringSet(String key);

    boolean getBoolean(String key);

    boolean getBoolean(String key, boolean defValue);

    void put(String key, boolean value);

    float getFloat(String key);

    void put(String key, float value);

    long getLong(String key);

    long getLong(String key, long defValue);

    void put(String key, long value);

    void remove(String key);

    void clear();

    void sync();
}
