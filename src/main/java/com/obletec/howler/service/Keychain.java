/*
 * Declares a string key-value store with put, get, remove and sync.
 */
package com.obletec.howler.service;

public interface Keychain {
    void put(String key, String value);

    String getString(String key);

    void remove(String key);

    void sync();
}
