package com.synomex.twiliovideo.audio;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The sounds of a call, each a tone on an audio stream: RINGING is the ringback the caller hears,
 * INCOMING the ring of a call to answer.
 */
public class CallSoundType {

    public enum Sound {
        RINGING(ToneGenerator.TONE_SUP_RINGTONE, AudioManager.STREAM_VOICE_CALL),
        INCOMING(ToneGenerator.TONE_SUP_RINGTONE, AudioManager.STREAM_RING);

        final int tone;
        final int stream;

        Sound(int tone, int stream) {
            this.tone = tone;
            this.stream = stream;
        }
    }
}
