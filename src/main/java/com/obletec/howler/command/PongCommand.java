/*
 * Builds a pong reply that echoes an id.
 */
package com.obletec.howler.command;

import org.json.JSONException;
import org.json.JSONObject;

public class PongCommand extends Command {
    private final String id;

    public PongCommand(String id) {
        this.id = id;
    }

    /**
     * Builds a fresh object each call, for example {"command":"pong","id":"7"} for id 7. A
     * JSONException is rethrown unchecked.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("command", "pong");
            json.put("id", id);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json.toString();
    }

    public String getId() {
        return id;
    }
}
