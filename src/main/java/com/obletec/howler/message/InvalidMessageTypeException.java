package com.obletec.howler.message;

/**
 * The message JSON names a type the app has no class for.
 */
public class InvalidMessageTypeException extends Exception {
    public InvalidMessageTypeException(String type) {
        super("Invalid message type: " + type);
    }
}
