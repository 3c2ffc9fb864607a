/*
 * Wraps the system AudioManager for the length of one call. start saves the current mode and
 * speakerphone flag, takes transient voice-call focus, switches to communication mode and picks
 * the output. stop reverses these steps, and it undoes any mute first. The running flag makes
 * repeated calls harmless, so a second start cannot overwrite the saved state and a second stop
 * does nothing.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Sets the device audio up for a call: communication mode, audio focus and the output device (a
 * wired headset when one is plugged in, otherwise the speakerphone). stop puts the previous mode
 * and speakerphone state back.
 */
public class CallAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    public interface AudioDeviceListener {
        void onDevicesChanged(AudioDevice selectedDevice, Set<AudioDevice> availableDevices);
    }

    private final AudioManager audioManager;
    /**
     * Focus changes are ignored; the same listener instance has to reach abandonAudioFocus in
     * stop, which is why it is kept in a field.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> { };
    private boolean running;
    private boolean muted;
    private int savedMode;
    private boolean savedSpeakerphoneOn;

    private CallAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static CallAudioManager create(Context context) {
        return new CallAudioManager(context);
    }

    /**
     * Takes the audio for the call and tells the listener which device plays it.
     */
    public void start(AudioDeviceListener listener) {
        if (running) {
            return;
        }
        running = true;
        // Saved before setMode and setSpeakerphoneOn change them, so that stop can put them back.
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Without a headset the available list is SPEAKER_PHONE and EARPIECE and the speakerphone
        // turns on; with a headset the list is WIRED_HEADSET alone and the speakerphone turns off.
        // EARPIECE is offered but is never the device selected here.
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE);
        AudioDevice selected = AudioDevice.SPEAKER_PHONE;
        if (audioManager.isWiredHeadsetOn()) {
            available = EnumSet.of(AudioDevice.WIRED_HEADSET);
            selected = AudioDevice.WIRED_HEADSET;
        }
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        if (listener != null) {
            listener.onDevicesChanged(selected, available);
        }
    }

    /**
     * Mutes or restores the call's sound.
     */
    public void setMute(boolean mute) {
        muted = mute;
        // A flags value of 0 adjusts the stream without showing a volume panel or playing a sound.
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Unmuting first keeps the voice-call stream from staying muted after the call ends.
        if (muted) {
            setMute(false);
        }
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusListener);
    }
}
