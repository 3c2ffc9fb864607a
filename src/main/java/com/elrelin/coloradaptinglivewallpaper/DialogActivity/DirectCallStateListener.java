package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import java.util.Set;

import com.elrelin.coloradaptinglivewallpaper.webrtc.AudioManager2;

/**
 * Calls a static handler, so the stored activity is never used; the device set arrives as a raw
 * Set.
 */
final class DirectCallStateListener implements AudioManager2.AudioDeviceListener {
    private final DirectCallActivity activity;

    public DirectCallStateListener(DirectCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDevicesChanged(AudioManager2.AudioDevice device, Set availableDevices) {
        DirectCallActivity.onAudioManagerDevicesChanged(device, availableDevices);
    }
}
