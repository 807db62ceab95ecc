package com.obletec.howler.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A second user, driven straight through the backend stand-in's API, where a job needs a partner.
 */
public class Partner {
    /**
     * Every path is appended to this base as written, so paths passed in must begin with "/".
     */
    private static final String API = "https://api.chat.example/v4.0";

    public final String token;
    /**
     * Read once in the constructor, so building a Partner makes a network call, and a failing /me
     * makes construction throw.
     */
    public final String id;

    private Partner(String token) throws Exception {
        this.token = token;
        this.id = request("GET", "/me", null, null).getJSONObject("profile").getString("id");
    }

    /**
     * Unchecked, so callers can catch it by status; a 404 with body "{}" gives the message "404
     * {}".
     */
    public static class HttpError extends RuntimeException {
        public final int status;

        HttpError(int status, String body) {
            super(status + " " + body);
            this.status = status;
        }
    }

    /**
     * The one language is both the spoken language and the only accepted one; the country and the
     * 18 to 60 age range are fixed.
     */
    public static Partner register(String name, String gender, String birthday, String language,
                                   String acceptGender) throws Exception {
        JSONObject body = new JSONObject().put("register_type", "anonymous").put("name", name)
                .put("gender", gender).put("birthday", birthday).put("language", language).put("country", "US")
                .put("match_preference", new JSONObject().put("accept_languages", new JSONArray().put(language))
                        .put("accept_age_min", 18).put("accept_age_max", 60).put("accept_gender", acceptGender));
        // Goes through send rather than request because there is no token yet; getString throws if
        // the answer has no access_token.
        return new Partner(send("POST", API + "/users", body, null).getString("access_token"));
    }

    public JSONObject get(String path) throws Exception {
        return request("GET", path, null, null);
    }

    public JSONObject post(String path, JSONObject json) throws Exception {
        return request("POST", path, json, null);
    }

    public JSONObject delete(String path) throws Exception {
        return request("DELETE", path, null, null);
    }

    /**
     * A multipart request: the JSON as the part "json", and each file as a part of its name.
     */
    public JSONObject postWithFiles(String path, JSONObject json, Map<String, byte[]> files) throws Exception {
        // send checks json first, so a null json sends no body at all and the files never go out.
        return request("POST", path, json, files);
    }

    /**
     * Howls, with a bundled clip, for an English-speaking woman of 18 to 60; answers the stand-in's
     * {"room", "message"}.
     */
    public JSONObject howlForAWoman() throws Exception {
        // The clip path is relative to the working directory, so the test must run from the module
        // root; the 2000 duration is a fixed value, not read from the clip.
        return postWithFiles("/matchings", new JSONObject().put("gender", "female").put("age_min", 18).put("age_max", 60)
                        .put("language", "en").put("message", new JSONObject().put("type", "audio")
                                .put("metadata", new JSONObject().put("duration", 2000))),
                Collections.singletonMap("file", Files.readAllBytes(new File("src/main/assets/stickers/dog/dog.mp3").toPath())));
    }

    /**
     * Events are copied in the order the server lists them; an empty array gives an empty list,
     * and a missing "events" key throws.
     */
    public List<JSONObject> events(long after) throws Exception {
        JSONArray array = get("/events?last_modified_time=" + after).getJSONArray("events");
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            events.add(array.getJSONObject(i));
        }
        return events;
    }

    private JSONObject request(String method, String path, JSONObject json, Map<String, byte[]> files) throws Exception {
        // "/me" becomes "/me?access_token=T", while "/events?last_modified_time=5" gets
        // "&access_token=T" instead, because it already has a query; the token is not URL-encoded.
        return send(method, API + path + (path.contains("?") ? "&" : "?") + "access_token=" + token, json, files);
    }

    /**
     * Sent with the JDK's own HTTP client, outside the Android classes that Robolectric loads.
     */
    private static JSONObject send(String method, String url, JSONObject json, Map<String, byte[]> files) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (json == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else if (files == null) {
            request.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(json.toString()));
        } else {
            // nanoTime keeps the boundary different from one request to the next; the parts are
            // not scanned for it.
            String boundary = "partner" + System.nanoTime();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The JSON part always comes first, and the files follow in the map's iteration order.
            part(out, boundary, "json", "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                part(out, boundary, file.getKey(), "application/octet-stream", file.getValue());
            }
            // The closing delimiter, with its trailing "--", ends the multipart body.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            request.header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .method(method, HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()));
        }
        HttpResponse<String> response = HttpClient.newHttpClient()
                .send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new HttpError(response.statusCode(), response.body());
        }
        // An empty body, as from a successful DELETE, becomes an empty object; a body that isn't a
        // JSON object throws.
        return new JSONObject(response.body().isEmpty() ? "{}" : response.body());
    }

    /**
     * Each part, including the JSON part, gets its name as its filename too, and every part ends
     * with CRLF before the next boundary.
     */
    private static void part(ByteArrayOutputStream out, String boundary, String name, String type, byte[] content) throws Exception {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name
                + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
