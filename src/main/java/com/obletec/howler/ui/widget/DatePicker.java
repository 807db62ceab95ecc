package com.obletec.howler.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obletec.howler.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The birthday picker of the sign-up wizard: year, month and day, each a spinner that starts on
 * its prompt. Years run from 13 to 60 years back, and the days follow the chosen month.
 */
public class DatePicker extends LinearLayout {
    private static final int MIN_AGE = 13;
    private static final int MAX_AGE = 60;

    private final Spinner yearSpinner;
    private final Spinner monthSpinner;
    private final Spinner daySpinner;
    private OnSelectListener onSelectListener;

    public interface OnSelectListener {
        void onAllSelected();

        void onNotAllSelected();
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        List<String> years = new ArrayList<>();
        years.add(context.getString(R.string.date_picker_year));
        for (int year = thisYear - MIN_AGE; year >= thisYear - MAX_AGE; year--) {
            years.add(String.valueOf(year));
        }
        List<String> months = new ArrayList<>();
        months.add(context.getString(R.string.date_picker_month));
        for (int month = 1; month <= 12; month++) {
            months.add(String.valueOf(month));
        }
        yearSpinner = addSpinner(years);
        monthSpinner = addSpinner(months);
        daySpinner = addSpinner(days(31));
    }

    private List<String> days(int count) {
        List<String> days = new ArrayList<>();
        days.add(getContext().getString(R.string.date_picker_day));
        for (int day = 1; day <= count; day++) {
            days.add(String.valueOf(day));
        }
        return days;
    }

    private Spinner addSpinner(List<String> items) {
        Spinner spinner = new Spinner(getContext());
        spinner.setAdapter(adapter(items));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent != daySpinner) {
                    fitDaysToMonth();
                }
                notifySelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return spinner;
    }

    private ArrayAdapter<String> adapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * February of a leap year has 29 days; a day past the month's end moves back to its last day.
     */
    private void fitDaysToMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(yearSpinner.getSelectedItemPosition() > 0 ? Integer.parseInt((String) yearSpinner.getSelectedItem()) : 2000,
                Math.max(0, monthSpinner.getSelectedItemPosition() - 1), 1);
        int count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (daySpinner.getCount() - 1 != count) {
            int day = Math.min(daySpinner.getSelectedItemPosition(), count);
            daySpinner.setAdapter(adapter(days(count)));
            daySpinner.setSelection(day);
        }
    }

    private void notifySelection() {
        if (onSelectListener != null) {
            if (isAllSelected()) {
                onSelectListener.onAllSelected();
            } else {
                onSelectListener.onNotAllSelected();
            }
        }
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public boolean isAllSelected() {
        return yearSpinner.getSelectedItemPosition() > 0 && monthSpinner.getSelectedItemPosition() > 0
                && daySpinner.getSelectedItemPosition() > 0;
    }

    /**
     * The birthday as yyyy/MM/dd, e.g. 1990/07/05; null until all three are chosen.
     */
    public String getDate() {
        if (!isAllSelected()) {
            return null;
        }
        return String.format(Locale.US, "%s/%02d/%02d", yearSpinner.getSelectedItem(),
                monthSpinner.getSelectedItemPosition(), daySpinner.getSelectedItemPosition());
    }
}
