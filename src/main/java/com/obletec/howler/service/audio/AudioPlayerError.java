package com.obletec.howler.service.audio;

/**
 * Why the audio player failed, with the player's message.
 */
public class AudioPlayerError {
    public enum ErrorType {
        CANT_LOAD_SOURCE,
        CHANNEL_COUNT_UNSUPPORTED
    }

    private final ErrorType errorType;
    private final String message;

    public AudioPlayerError(ErrorType errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    @Override
    public String toString() {
        return errorType + ": " + message;
    }
}
