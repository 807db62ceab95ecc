/*
 * Plays named app sounds; each Type carries the resource name that its toString returns, so
 * NEW_MESSAGE gives "new_message".
 */
package com.obletec.howler.sound;

public interface SoundMedia {
    void play(Type soundType);

    enum Type {
        MESSAGE_END("message_end"),
        NEW_MESSAGE("new_message"),
        RECEIVER_MESSAGE("receive_message"),
        RECORDING_START("record_start"),
        SEND_MESSAGE("send_message"),
        OPEN_PHOTO("open_photo");

        private final String name;

        Type(String value) {
            this.name = value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
