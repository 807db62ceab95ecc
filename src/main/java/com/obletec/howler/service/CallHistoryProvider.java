/*
 * Declares a call-history query from a last-update timestamp, answered through a handler that
 * receives an exception and a call list.
 */
package com.obletec.howler.service;

import java.util.List;

public interface CallHistoryProvider {
    void queryCallHistory(long lastUpdateDate, QueryCallHistoryHandler handler);

    interface QueryCallHistoryHandler {
        void onQueryCompleted(Exception e, List<Call> calls);
    }
}
