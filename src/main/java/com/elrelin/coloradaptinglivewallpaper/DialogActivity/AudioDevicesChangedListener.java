/*
 * Adapts CallAudioManager's device callback to DirectCallActivity. Each notification passes the
 * selected audio device and the available-device set straight to the static
 * onAudioManagerDevicesChanged. Nothing is posted, so it runs on whatever thread the manager calls
 * from.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import java.util.Set;

import com.elrelin.coloradaptinglivewallpaper.webrtc.CallAudioManager;

/**
 * Calls a static handler, so the stored activity is never used; the device set arrives as a raw
 * Set.
 */
final class AudioDevicesChangedListener implements CallAudioManager.AudioDeviceListener {
    private final DirectCallActivity activity;

    public AudioDevicesChangedListener(DirectCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDevicesChanged(CallAudioManager.AudioDevice device, Set availableDevices) {
        DirectCallActivity.onAudioManagerDevicesChanged(device, availableDevices);
    }
}
