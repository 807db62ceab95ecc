/*
 * Declares lookup of a localized string by key, with a fallback supplied by the caller.
 */
package com.obletec.howler.service;

public interface LocalizationService {
    String getString(String key, String defaultString);
}
