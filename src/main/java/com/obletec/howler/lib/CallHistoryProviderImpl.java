/*
 * Reads the device call log for calls newer than a given time and hands them to a handler as Call
 * objects. The query runs synchronously on the calling thread. The handler is called once, with a
 * null first argument, both when the provider returns no cursor and when rows are read.
 */
package com.obletec.howler.lib;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;

import com.google.inject.Inject;
import com.obletec.howler.service.Call;
import com.obletec.howler.service.CallHistoryProvider;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryProviderImpl implements CallHistoryProvider {
    @Inject
    ContentResolver contentResolver;

    @Override
    public void queryCallHistory(long afterDate, QueryCallHistoryHandler handler) {
        // The comparison is strictly greater, so a call stamped exactly at afterDate is excluded.
        String selection = CallLog.Calls.DATE + " > ?";
        String[] selectionArgs = new String[]{Long.toString(afterDate)};
        // The LIMIT is appended to the ORDER BY clause, so the provider returns at most the 100
        // newest rows.
        String sortOrder = CallLog.Calls.DATE + " DESC LIMIT 100";
        Cursor cursor = contentResolver.query(
                CallLog.Calls.CONTENT_URI,  // Uri
                null,                       // projection
                selection,                  // selection
                selectionArgs,              // selectionArgs
                sortOrder);                 // sort order

        List<Call> callHistory = new ArrayList<>();
        // A null cursor still completes the callback, with an empty list.
        if (cursor == null) {
            handler.onQueryCompleted(null, callHistory);
        } else {
            int nameColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int phoneNumberColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NORMALIZED_NUMBER);
            int dateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);
            int durationColumn = cursor.getColumnIndex(CallLog.Calls.DURATION);

            while (cursor.moveToNext()) {
                String phoneName = cursor.getString(nameColumn);
                String phoneNumber = cursor.getString(phoneNumberColumn);
                // Calls without a cached normalized number are skipped, so the list can hold fewer
                // entries than the rows read.
                if (phoneNumber != null) {
                    // The leading plus is stripped, so "+441234" becomes "441234".
                    phoneNumber = phoneNumber.replace("+", "");
                    long date = cursor.getLong(dateColumn);
                    long duration = cursor.getLong(durationColumn);
                    Call call = new Call(phoneName, phoneNumber, date, duration);
                    callHistory.add(call);
                }
            }
            // The cursor is closed before the callback, so the handler never sees it.
            cursor.close();
            handler.onQueryCompleted(null, callHistory);
        }

    }
}
