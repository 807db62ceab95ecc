/*
 * Hides or shows the soft keyboard through the activity's input method manager, which both public
 * methods fetch through the private helper.
 */
package com.obletec.howler.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftKeyboardUtils {

    public static void hideKeyboard(Activity activity, View view) {
        // The view only supplies the window token. Flag 0 hides the keyboard whether it was shown
        // explicitly or implicitly.
        getInputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The edit text takes the focus first, so the keyboard types into it.
     */
    public static void showKeyboard(Activity activity, EditText editText) {
        editText.requestFocus();
        // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system may
        // decline to show it.
        getInputMethodManager(activity).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private static InputMethodManager getInputMethodManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
