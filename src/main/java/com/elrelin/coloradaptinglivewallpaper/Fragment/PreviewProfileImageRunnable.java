/*
 * Binds one PreviewFragment to a plain Runnable so that its static profile-image loader can be
 * queued on any thread or Handler; the fragment reference is fixed at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

final class PreviewProfileImageRunnable implements Runnable {
    private final PreviewFragment fragment;
    public PreviewProfileImageRunnable(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Posted task that calls PreviewFragment.loadProfileImage on the held fragment.
        PreviewFragment.loadProfileImage(fragment);
    }
}
