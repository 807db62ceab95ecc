/*
 * Remote event answering a server ping. It reads the ping's "id" and sends a PongCommand carrying
 * it back over the same web socket.
 */
package com.obletec.howler.event;

import com.obletec.howler.command.PongCommand;
import com.obletec.howler.service.WebSocketClient;

import org.json.JSONException;
import org.json.JSONObject;

public class RemotePingEvent extends RemoteEvent {

    private final String id;
    private final WebSocketClient webSocketClient;

    public RemotePingEvent(
        final JSONObject jsonObject,
        final WebSocketClient webSocketClient
    ) throws JSONException {
        super(jsonObject);
        this.webSocketClient = webSocketClient;
        // A ping without "id" makes the constructor throw, so no pong is sent for it.
        this.id = jsonObject.getString("id");
    }

    @Override
    public void execute() {
        PongCommand pongCommand = new PongCommand(id);
        this.webSocketClient.send(pongCommand.toString());
    }


    public String getId() {
        return id;
    }
}
