package com.synomex.twiliovideo.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Audio of a call: holds audio focus in communication mode while the call lasts, plays the
 * ringback or the ring, and switches the speakerphone. activate(false) gives everything back.
 */
public class CallAudioManager {

    private final AudioManager audioManager;
    private ToneGenerator toneGenerator;
    private int previousMode = AudioManager.MODE_NORMAL;
    private boolean previousSpeakerphone;
    private boolean active;

    public CallAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Begins the call's audio session.
     */
    public void start() {
        activate(true);
    }

    /**
     * true takes audio focus and communication mode, remembering the mode and speakerphone to give
     * back; false stops any sound and restores them.
     */
    public void activate(boolean activate) {
        if (activate == active) {
            return;
        }
        active = activate;
        if (activate) {
            previousMode = audioManager.getMode();
            previousSpeakerphone = audioManager.isSpeakerphoneOn();
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            stopSound();
            audioManager.setMode(previousMode);
            audioManager.setSpeakerphoneOn(previousSpeakerphone);
            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Plays the sound until another one starts or the sound is stopped.
     */
    public void play(CallSoundType.Sound sound) {
        stopSound();
        toneGenerator = new ToneGenerator(sound.stream, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(sound.tone);
    }

    /**
     * The ring of an incoming call.
     */
    public void playRinging() {
        play(CallSoundType.Sound.INCOMING);
    }

    /**
     * Sets the speakerphone; the sound playing goes on only while keepSound is true.
     */
    public void configure(boolean speakerphoneOn, boolean keepSound) {
        audioManager.setSpeakerphoneOn(speakerphoneOn);
        if (!keepSound) {
            stopSound();
        }
    }

    private void stopSound() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
