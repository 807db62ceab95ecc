/*
 * Thrown by RemoteEventFactory for an unrecognised event "type" value.
 */
package com.obletec.howler.event;

public class UnknownEventTypeException extends Exception {
    public UnknownEventTypeException(String eventName) {
        super("Unknown event type: " + eventName);
    }
}
