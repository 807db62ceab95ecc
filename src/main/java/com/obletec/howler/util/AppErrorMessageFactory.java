/*
 * Turns an AppError into a user-facing message from the app's string resources, using the
 * Guice-injected Context; codes other than the two handled fall back to the default error message.
 */
package com.obletec.howler.util;

import android.content.Context;

import com.google.inject.Inject;
import com.obletec.howler.AppError;
import com.obletec.howler.R;

public class AppErrorMessageFactory {

    @Inject
    Context context;

    public String getLocalizedString(AppError appError) {
        int msgId = R.string.default_error_message;

        switch (appError.getAppErrorCode()) {
            case PHONE_EXISTS:
                msgId = R.string.app_error_phone_exists;
                break;
            case PHONE_NUMBER_PARSE_FAILED:
                msgId = R.string.app_error_phone_number_parse_failed;
                break;
        }

        return context.getString(msgId);
    }
}
