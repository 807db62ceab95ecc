/*
 * Looks up a string resource by its name at runtime. Returns the default when no such resource
 * exists or when the lookup throws.
 */
package com.obletec.howler.lib;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.LocalizationService;

public class LocalizationServiceImpl implements LocalizationService {
    @Inject
    Context context;
    @Override
    public String getString(String key, String defaultString) {
        try {
            int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
            // getIdentifier yields 0 for an unknown name, so a key with no matching string
            // resource falls through to defaultString.
            if (resId != 0) {
                return context.getString(resId);
            }
        } catch (Exception e) {
            Log.w(LocalizationServiceImpl.class.getSimpleName(), "Failed to get localized string", e);
            // Failures are also reported, but the caller still gets the default.
            ExceptionLogger.getInstance().log(e);
        }
        return defaultString;
    }
}
