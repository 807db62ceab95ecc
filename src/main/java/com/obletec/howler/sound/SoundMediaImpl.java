/*
 * Plays a Type sound from the app's raw resources through a lazily built AudioPlayerImpl, and only
 * when the ringer is in normal mode, so silent or vibrate mode plays nothing.
 */
package com.obletec.howler.sound;

import android.content.Context;
import android.media.AudioManager;

import com.google.inject.Inject;
import com.obletec.howler.lib.AudioPlayerImpl;

public class SoundMediaImpl implements SoundMedia {
    private AudioPlayerImpl audioPlayer;

    @Inject
    AudioManager audioManager;
    @Inject
    Context context;

    private void init(){
        this.audioPlayer = new AudioPlayerImpl();
        this.audioPlayer.setContext(context);
        this.audioPlayer.setAudioManager(audioManager);
    }

    @Override
    public void play(Type soundType) {
        // The player is built on the first play, after field injection has set context and
        // audioManager.
        if(audioPlayer == null){
            init();
        }

        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
            audioPlayer.play(String.format("android.resource://%s/raw/%s",
                    context.getPackageName(), soundType.toString()), 1.0f);
        }
    }
}
