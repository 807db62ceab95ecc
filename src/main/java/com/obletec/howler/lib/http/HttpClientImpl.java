/*
 * Sends JSON GET, POST, PUT and DELETE requests, multipart uploads and audio downloads through one
 * asynchronous HTTP client, reporting each result to a caller-supplied handler. Request paths are
 * prefixed with the base URL. The session's access token is added as a query parameter when the
 * host matches the configured domain, and logged URLs mask that token. JSON responses pass through
 * AppJsonResponseHandler, which hands the caller either a JSONObject or an HttpException, logs
 * failures, and on a force-update error notifies the listeners through the main-thread handler.
 * The base URL, session and domain must be set before requests are made, and the handler and
 * listeners before a force-update error arrives.
 */
package com.obletec.howler.lib.http;

import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obletec.howler.HowlerService;
import com.obletec.howler.auth.Session;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.service.http.HttpRequestHandle;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientImpl implements HttpClient {
    /**
     * Guice name under which the user agent string is injected into the constructor.
     */
    public static final String USER_AGENT = "user_agent";

    private static final String TAG = HttpClientImpl.class.getSimpleName();

    /**
     * Status passed to logError for failures raised locally before any request is sent; being
     * neither 0 nor 401, such failures are reported to Crashlytics.
     */
    public static final int CLIENT_ERROR_STATUS_CODE = -1;

    /**
     * One client is shared by every request, so the timeout and user agent set in the constructor
     * apply to all of them.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();


    private String baseURL;
    private Session session;
    private String domainToAppendAccessToken;
    private Set<HowlerService.ForceUpdateListener> forceUpdateListeners;
    private Handler mainThreadHandler;

    @Inject
    public HttpClientImpl(@Named(USER_AGENT) String userAgent) {
        // 120 * 1000 ms gives a 120-second timeout.
        client.setTimeout(120 * 1000);
        // Zero retries, so a failed request reaches the failure callback at once; the second
        // argument is 60 000 ms.
        client.setMaxRetriesAndTimeout(0, 1 * 60 * 1000);
        client.setUserAgent(userAgent);
    }

    @Override
    public void setSession(Session session) {
        this.session = session;
    }

    @Override
    public void setForceUpdateListeners(Set<HowlerService.ForceUpdateListener> forceUpdateListeners) {
        this.forceUpdateListeners = forceUpdateListeners;
    }

    @Override
    public void setMainThreadHandler(Handler handler) {
        this.mainThreadHandler = handler;
    }

    @Override
    public void setBaseURL(String apiURL) {
        baseURL = apiURL;
    }

    @Override
    public void setDomainToAppendAccessTokenAutomatically(String domain) {
        domainToAppendAccessToken = domain;
    }

    /**
     * The JSON body is optional; with null params the request carries no entity. If the body
     * cannot be encoded, the handler gets an HttpException with status 0 and no request is sent.
     */
    @Override
    public void post(String path, Map<String, String> queryString, JSONObject params, HttpResponseHandler handler) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(handler);
        final String url = getAbsoluteURL(path, queryString);

        StringEntity entity = null;
        if (params != null) {
            try {
                entity = new StringEntity(params.toString(), "utf-8");
                entity.setContentType("application/json");
            } catch (UnsupportedEncodingException e) {
                logError(CLIENT_ERROR_STATUS_CODE, e, "");
                handler.onResponse(new HttpException(0, e), null);
                return;
            }

        }
        Crashlytics.log(Log.DEBUG, TAG, "[POST] " + urlForLogging(url) + "\n" +
                "==== POST BODY ====\n" +
                (params == null ? "" : params.toString()));
        // Content type is null here because the entity already carries application/json.
        client.post(null, url, entity, null, new AppJsonResponseHandler(handler));

    }

    /**
     * Sends a multipart request: the JSON becomes a part named "json" and each file is sent under
     * its map key. The returned handle cancels the request; if a file is missing, no request is
     * sent and the handle's cancel does nothing.
     */
    @Override
    public HttpRequestHandle post(String path, JSONObject params, Map<String, File> files, HttpResponseHandler responseHandler, HttpProgressHandler progressHandler) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(responseHandler);
        final String url = getAbsoluteURL(path, null);

        RequestParams requestParams = new RequestParams();
        if (params != null) {
            InputStream stream = new ByteArrayInputStream(params.toString().getBytes());
            // The final true lets the library close the stream once it has been sent.
            requestParams.put("json", stream, "json", "application/json", true);
        }

        // Used only for logging; paths are joined with no separator, so "/a.jpg" and "/b.jpg"
        // become "/a.jpg/b.jpg".
        String filesStr ="";
        if (files != null) {
            for (String key : files.keySet()) {
                try {
                    File f = files.get(key);
                    filesStr += f.getAbsolutePath();
                    requestParams.put(key, f);
                } catch (FileNotFoundException e) {
                    logError(CLIENT_ERROR_STATUS_CODE, e, "");
                    responseHandler.onResponse(new HttpException(0, e), null);
                    return new HttpRequestHandleImpl();
                }
            }

        }

        Crashlytics.log(Log.DEBUG, TAG, "[POST] " + urlForLogging(url) + "\n" +
                "==== POST BODY ====\n" +
                (params == null ? "" : params.toString()) +"\n"+
                "==== FILE ====\n"+
                filesStr);

        RequestHandle handle = client.post(url, requestParams, new AppJsonResponseHandler(responseHandler, progressHandler));
        return new HttpRequestHandleImpl(handle);
    }

    /**
     * Unlike the JSON post, an encoding failure here throws a RuntimeException instead of reaching
     * the handler.
     */
    @Override
    public void put(String path, Map<String, String> queryString, JSONObject params, HttpResponseHandler handler) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(handler);
        final String url = getAbsoluteURL(path, queryString);

        StringEntity entity = null;
        if (params != null) {
            try {
                entity = new StringEntity(params.toString(), "utf-8");
                entity.setContentType("application/json");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

        }
        Crashlytics.log(Log.DEBUG, TAG, "[PUT] " + urlForLogging(url) + "\n" +
                "==== PUT BODY ====\n" +
                (params == null ? "" : params.toString()));

        client.put(null, url, entity, null, new AppJsonResponseHandler(handler));
    }

    /**
     * Sends a multipart PUT: params is required, because its toString runs unconditionally, and
     * the optional file is sent as part "file" with type image/jpg. A missing file reaches the
     * handler as status 0 without going through logError.
     */
    @Override
    public void put(String path, Map<String, String> queryString, JSONObject params, File file, HttpResponseHandler handler) {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(handler);
        final String url = getAbsoluteURL(path, queryString);

        RequestParams requestParams = new RequestParams();
        InputStream stream = new ByteArrayInputStream(params.toString().getBytes());
        requestParams.put("json", stream, "json", "application/json");

        if (file != null) {
            try {
                requestParams.put("file", file, "image/jpg");
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Couldn't add file " + file.getAbsolutePath());
                ExceptionLogger.getInstance().log(e);

                handler.onResponse(new HttpException(0, e), null);
                return;
            }
        }

        Crashlytics.log(Log.DEBUG, TAG, String.format("[PUT] %s with file====\n JSON: %s \n RequestParams: %s", urlForLogging(url), params.toString(), requestParams.toString()));

        try {
            // The entity is built here from the params. The handler given to getEntity only
            // receives upload progress, which it drops because it has no progress handler; the
            // response goes to the second instance.
            client.put(null, url, requestParams.getEntity(new AppJsonResponseHandler(handler)), null, new AppJsonResponseHandler(handler));
        } catch (IOException e) {
            logError(CLIENT_ERROR_STATUS_CODE, e, "");
            handler.onResponse(new HttpException(0, e), null);
            return;
        }
    }

    /**
     * Always writes to logcat as "[status] content", so 404 with content "x" gives "[404] x".
     */
    private void logError(int statusCode, Throwable e, String errorContent) {
        Log.e(TAG, String.format("[%d] %s", statusCode, errorContent), e);

        // Report all errors to Crashlytics except statusCode 0 (no response) and 401 (unauthorized)
        if (statusCode != 0 &&
                statusCode != 401) {
            Crashlytics.log(errorContent);
            Crashlytics.logException(e);
        }
    }

    /**
     * Unlike post and put, the handler is not checked for null.
     */
    @Override
    public void get(String path, Map<String, String> queryString, HttpResponseHandler handler) {
        Preconditions.checkNotNull(path);

        final String url = getAbsoluteURL(path, queryString);
        Crashlytics.log(Log.DEBUG, TAG, "[GET] " + urlForLogging(url));
        client.get(url, new AppJsonResponseHandler(handler));

    }

    /**
     * The path is used as the full URL without the base URL, though the token is still added when
     * the host matches. Only the three audio content types listed are accepted. The returned job
     * gets null on success or an HttpException.
     */
    @Override
    public DownloadJob download(String path, Map<String, String> queryString, String localPath) {
        Preconditions.checkNotNull(path);
        final String url = urlWithAccessTokenIfAppropriate(path, queryString);
        Crashlytics.log(Log.DEBUG, TAG, "Download file [GET] " + urlForLogging(url) + " to " + localPath);
        DownloadJob downloadJob = new DownloadJob(url, localPath);
        String[] allowedTypes = new String[]{"audio/m4a", "audio/mp4", "audio/mpeg"};
        client.get(url, new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                Log.d(TAG, "Download file success");
                FileOutputStream fileOutputStream = null;
                try {
                    // false overwrites any existing file; the whole body is already held in memory
                    // as binaryData.
                    fileOutputStream = new FileOutputStream(localPath, false);
                    fileOutputStream.write(binaryData);
                    downloadJob.onResponse(null);
                } catch (IOException e) {
                    Log.e(TAG, "Write to file failed", e);
                    ExceptionLogger.getInstance().log(e);
                    // Status 0 marks a local write failure rather than an HTTP status.
                    downloadJob.onResponse(new HttpException(0, e));
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            // The job already has its result, so a failed close is only logged.
                            ExceptionLogger.getInstance().log(e);
                            Log.e(TAG, "Write to file failed", e);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable throwable) {
                logError(statusCode, throwable, "Download file error");
                HttpException httpException = new HttpException(statusCode, throwable);
                downloadJob.onResponse(httpException);
            }
        });
        return downloadJob;
    }

    @Override
    public void delete(String path, Map<String, String> queryString, HttpResponseHandler handler) {
        Preconditions.checkNotNull(path);
        final String url = getAbsoluteURL(path, queryString);
        Crashlytics.log(Log.DEBUG, TAG, "[DELETE] " + urlForLogging(url));
        client.delete(url, new AppJsonResponseHandler(handler));
    }

    /**
     * Plain concatenation with no separator added, so one of baseURL and path must supply the
     * slash between them.
     */
    private String getAbsoluteURL(String url, Map<String, String> queryString) {
        url = baseURL + url;
        return urlWithAccessTokenIfAppropriate(url, queryString);
    }

    /**
     * Dots are put before both sides, so a domain D matches the host D and any host ending in
     * ".D", but not a host like "xD".
     */
    private String urlWithAccessTokenIfAppropriate(String path, Map<String, String> queryString) {
        String url = path;
        // The token is added only when a session and a domain are both set and the URL's host is
        // that domain or one below it, ignoring case.
        String host = Uri.parse(url).getHost();
        if (session != null &&
                domainToAppendAccessToken != null &&
                host != null &&
                ("." + host.toLowerCase()).endsWith("." + domainToAppendAccessToken.toLowerCase())) {
            // A map passed by the caller is modified and keeps the access_token entry after the
            // call.
            if (queryString == null) {
                queryString = new HashMap<>();
            }
            queryString.put("access_token", session.getAccessToken());
        }
        RequestParams rp = new RequestParams(queryString);
        // The first argument false leaves the URL unencoded; the library appends the parameters to
        // it as a query string.
        url = AsyncHttpClient.getUrlWithQueryString(false, url, rp);
        return url;
    }

    // Masks the access token so it does not end up in the logs
    private String urlForLogging(String url) {
        // Each token value is replaced up to the next "&" or the end, so
        // "a=1&access_token=abc&b=2" becomes "a=1&access_token=***&b=2".
        return url.replaceAll("access_token=[^&]*", "access_token=***");
    }

    /**
     * Inner, not static, so it uses the outer instance's logError, mainThreadHandler and
     * forceUpdateListeners.
     */
    class AppJsonResponseHandler extends JsonHttpResponseHandler {
        private final HttpResponseHandler responseHandler;
        private HttpProgressHandler httpProgressHandler;

        public AppJsonResponseHandler(HttpResponseHandler httpResponseHandler) {
            responseHandler = httpResponseHandler;
        }

        public AppJsonResponseHandler(HttpResponseHandler httpResponseHandler, HttpProgressHandler httpProgressHandler) {
            this(httpResponseHandler);
            this.httpProgressHandler = httpProgressHandler;
        }

        /**
         * Always reports asynchronous mode, so the library does not run these callbacks directly
         * on its request thread.
         */
        @Override
        public boolean getUseSynchronousMode() {
            return false;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Log.d(TAG, "Response\n" + response);
            responseHandler.onResponse(null, response);
        }

        /**
         * Callers read a JSON object, so a JSON array body fails like a body that is not JSON.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            onFailure(statusCode, headers, response.toString(), new JSONException("Response is not a JSON object"));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            // A JSON array error body is turned into a string failure, so the caller gets no error
            // body and no force-update check runs.
            onFailure(statusCode, headers, errorResponse.toString(), throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // The caller's handler runs before the force-update check, and the listeners run later
            // on the main-thread handler.
            logError(statusCode, throwable, errorResponse == null ? "" : errorResponse.toString());
            final HttpException exception = new HttpException(statusCode, throwable, errorResponse);
            responseHandler.onResponse(exception, null);
            checkAndHandleForceUpdate(exception);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Bodies that are not JSON objects end here. They never carry an error body and never
            // trigger the force-update check.
            logError(statusCode, throwable, responseString == null ? "" : responseString);
            // The HTTP status is kept, but the HttpException is built without an error body.
            responseHandler.onResponse(new HttpException(statusCode, throwable), null);
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
            // Only the multipart post supplies a progress handler; the other requests ignore
            // progress.
            if (httpProgressHandler != null) {
                httpProgressHandler.onProgress(bytesWritten, totalSize);
            }
        }

        /**
         * An empty body is treated as an empty JSON object.
         */
        @Override
        protected Object parseResponse(byte[] responseBody) throws JSONException {
            if (responseBody == null) {
                return null;
            }
            // The body is decoded with the response charset. Only a zero-length string becomes an
            // empty object; whitespace-only bodies go to the library's parser.
            final String response = getResponseString(responseBody, getCharset());
            if (response.isEmpty()) {
                return new JSONObject();
            }
            return super.parseResponse(responseBody);
        }

        private void checkAndHandleForceUpdate(HttpException httpException) {
            // Only this error code triggers the listeners; other failures just reach the caller's
            // handler.
            if (httpException.getErrorCode() == HttpException.ERROR_FORCE_UPDATE) {
                mainThreadHandler.post(() -> {
                    if (!forceUpdateListeners.isEmpty()) {
                        for (HowlerService.ForceUpdateListener listener : forceUpdateListeners) {
                            listener.onForceUpdate();
                        }
                    }
                });
            }
        }
    }
}
