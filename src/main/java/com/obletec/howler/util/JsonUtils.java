/*
 * Reads a string field, giving null when the key is missing or holds JSON null.
 */
package com.obletec.howler.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static String optString(JSONObject jsonObject, String name) throws JSONException {
        return jsonObject.isNull(name) ? null : jsonObject.getString(name);
    }
}
