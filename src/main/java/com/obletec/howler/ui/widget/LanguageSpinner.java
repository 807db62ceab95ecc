/*
 * Shows a spinner of language names built from the locales the runtime reports, and tracks the
 * chosen language as a code. setupLocaleSpinner maps each display name to its language code, sorts
 * the names and hands them to the spinner. setDefaultLanguage then selects the device's current
 * language. selectedLanguage holds a code, not a name: setDefaultLanguage assigns it directly, and
 * after that the spinner's selection listener updates it.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.obletec.howler.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LanguageSpinner extends FrameLayout {

    private static final String TAG = "LanguageSpinner";
    private Spinner spinner;
    /**
     * Maps display name, in the default locale's language, to language code. Locales that share a
     * language collapse into one key, and the last one put wins.
     */
    private final Map<String, String> languageMap = new HashMap<>();
    private String selectedLanguage;

    public LanguageSpinner(Context context) {
        super(context);
        init();
    }

    public LanguageSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LanguageSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        spinner = (Spinner) LayoutInflater.from(getContext())
                .inflate(R.layout.spinner, this)
                .findViewById(R.id.spinner);
        setupLocaleSpinner();
        setDefaultLanguage();
    }

    private void setupLocaleSpinner() {

        Locale[] locales = Locale.getAvailableLocales();

        for (Locale locale : locales) {
            String displayLanguage = locale.getDisplayLanguage();
            languageMap.put(displayLanguage, locale.getLanguage());
        }

        List<String> languageStringList = new ArrayList<>();

        for (String language : languageMap.keySet()) {
            languageStringList.add(language);
        }

        //sort
        Collections.sort(languageStringList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, languageStringList);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) spinner.getAdapter().getItem(position);
                String code = languageMap.get(item);

                // Only names found in languageMap change the stored code.
                if (code != null) {
                    selectedLanguage = code;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setDefaultLanguage() {
        // Set the current preferred language as default value
        Locale currentLocale = getContext().getResources().getConfiguration().locale;
        // The position is looked up by the current locale's display name. selectedLanguage is
        // assigned directly so it holds the right code before the listener has fired.
        spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(currentLocale.getDisplayLanguage()));
        selectedLanguage = currentLocale.getLanguage();
    }

    public String getSelectedLanguage() {
        return selectedLanguage;
    }
}
