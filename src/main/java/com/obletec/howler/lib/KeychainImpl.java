package com.obletec.howler.lib;

import android.content.Context;

import com.google.inject.Inject;
import com.obletec.howler.service.Keychain;

/**
 * Keeps its strings in a private SharedPreferences file of its own. Writes are visible at once;
 * sync waits until they are on disk.
 */
public class KeychainImpl implements Keychain {
    private static final String NAME = "keychain";

    @Inject Context context;

    @Override
    public void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    @Override
    public String getString(String key) {
        return preferences().getString(key, null);
    }

    @Override
    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    @Override
    public void sync() {
        preferences().edit().commit();
    }

    private android.content.SharedPreferences preferences() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
