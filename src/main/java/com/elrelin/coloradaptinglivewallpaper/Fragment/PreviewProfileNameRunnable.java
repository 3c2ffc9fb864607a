/*
 * Binds one PreviewFragment to a plain Runnable so that its static profile-name update can be
 * queued on any thread or Handler; the fragment reference is fixed at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

final class PreviewProfileNameRunnable implements Runnable {
    private final PreviewFragment fragment;
    public PreviewProfileNameRunnable(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Posted task that calls PreviewFragment.updateProfileName on the held fragment.
        PreviewFragment.updateProfileName(fragment);
    }
}
