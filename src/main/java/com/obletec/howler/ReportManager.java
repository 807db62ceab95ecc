/*
 * Sends a user report about a room to the server: reportRoom checks its arguments, records a
 * tracking event, posts the room id and report type to /reports, and passes the HTTP error to the
 * handler. httpClient must be set through setHttpClient before the first report.
 */
package com.obletec.howler;

import com.google.common.base.Preconditions;
import com.obletec.howler.room.Room;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportManager {

    /**
     * Sent as the lowercased name, e.g. HARASS becomes "harass".
     */
    public enum ReportType{
        EMPTY,
        HARASS}


    public interface ReportHandler {
        void onReportFinish(Exception error);
    }

    HttpClient httpClient;

    public void reportRoom(Room room, ReportType type, final ReportHandler handler) {
        Preconditions.checkNotNull(room);
        Preconditions.checkNotNull(handler);

        EventTracker.getInstance().report(type);

        JSONObject json = new JSONObject();
        try {
            json.put("room_id", room.getId());
            json.put("type", type.toString().toLowerCase());

            httpClient.post("/reports", null, json, new HttpClient.HttpResponseHandler() {
                @Override
                public void onResponse(HttpException error, JSONObject body) {
                    handler.onReportFinish(error);
                }
            });

        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers never see it as a checked exception.
            throw new RuntimeException(e);
        }
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
