package com.obletec.howler.service.http;

import com.obletec.howler.HowlerService;
import com.obletec.howler.auth.Session;
import com.obletec.howler.service.Handler;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * HTTP client for handling HTTP related communications
 */
public interface HttpClient {
    /**
     * Upload files to server
     * Has a progress listener for the upload
     *
     * @param apiPath
     * @param params
     * @param files
     * @param responseHandler
     * @param progressHandler
     */
    HttpRequestHandle post(String apiPath,
                           JSONObject params, Map<String, File> files, HttpResponseHandler responseHandler,
                           HttpProgressHandler progressHandler);

    /**
     * Make API request
     *
     * @param apiPath
     * @param params
     * @param responseHandler
     */
    void get(String apiPath, Map<String, String> params,
             HttpResponseHandler responseHandler);


    /**
     * Send parameters to server
     *
     * @param apiPath
     * @param params
     * @param responseHandler
     */
    void post(String apiPath, Map<String, String> params,
              JSONObject jsonObject, HttpResponseHandler responseHandler);

    /**
     * The JSON object is sent as the request body. LocationManager passes null params, so callers
     * may leave them out.
     */
    void put(String apiPath, Map<String, String> params,
             JSONObject jsonObject, HttpResponseHandler responseHandler);

    void put(String apiPath, Map<String, String> params,
             JSONObject jsonObject, File file, HttpResponseHandler responseHandler);

    void delete(String apiPath, Map<String, String> params,
                HttpResponseHandler responseHandler);

    /**
     * The returned job is identified by its path and destination. A second call for the same pair
     * gives an equal job.
     */
    DownloadJob download(String apiPath, Map<String, String> params, String destFilePath);

    void setBaseURL(String baseURL);

    void setDomainToAppendAccessTokenAutomatically(String host);

    /**
     * Set session
     * @param session
     */
    void setSession(Session session);

    void setForceUpdateListeners(Set<HowlerService.ForceUpdateListener> forceUpdateListeners);

    interface HttpResponseHandler {
        /**
         * Callers in this code treat a non-null error as failure and read the response only when
         * error is null.
         */
        void onResponse(HttpException error, JSONObject response);
    }

    /**
     * Handle progress of HTTP request
     */
    interface HttpProgressHandler {
        /**
         * Reports upload progress as the amount uploaded out of the total.
         */
        void onProgress(int uploaded, int total);
    }

    /**
     * Equality and hash come only from the tag, which is apiPath followed directly by
     * destFilePath. For example, "/files/1" and "/tmp/a" give "/files/1/tmp/a". This lets jobs
     * serve as set or map keys.
     */
    class DownloadJob {
        private final String tag;
        private HttpDownloadHandler handler;

        public DownloadJob(String apiPath, String destFilePath) {
            tag = apiPath + destFilePath;
        }

        public void setHttpDownloadHandler(HttpDownloadHandler handler) {
            this.handler = handler;
        }

        /**
         * If no handler has been set yet, the result is dropped, so set the handler before the
         * download can finish.
         */
        public void onResponse(HttpException error) {
            if (handler != null) {
                handler.onResponse(error);
            }
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object instanceof DownloadJob) {
                DownloadJob rhs = (DownloadJob) object;
                return tag.equals(rhs.tag);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return tag.hashCode();
        }
    }

    /**
     * Callback to handle downloading result
     */
    interface HttpDownloadHandler {
        void onResponse(HttpException error);
    }

    /**
     * Set the handler for dispatching messages to main thread
     *
     * @param mainThreadHandler
     */
    void setMainThreadHandler(Handler mainThreadHandler);
}
