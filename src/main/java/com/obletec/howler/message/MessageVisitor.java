/*
 * A message's acceptVisitor calls the method for its own type, as PhotoMessage does with
 * processPhotoMessage, and returns its result.
 */
package com.obletec.howler.message;

public interface MessageVisitor {

    Object processStickerMessage(StickerMessage stickerMessage);

    Object processPhotoMessage(PhotoMessage photoMessage);

    Object processTextMessage(TextMessage textMessage);

    Object processAudioMessage(AudioMessage audioMessage);

}
