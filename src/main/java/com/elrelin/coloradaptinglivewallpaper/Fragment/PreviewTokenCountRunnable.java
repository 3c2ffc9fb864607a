/*
 * Binds one PreviewFragment to a plain Runnable so that its static token-count update can be
 * queued on any thread or Handler; the fragment reference is fixed at construction.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

final class PreviewTokenCountRunnable implements Runnable {
    private final PreviewFragment fragment;
    public PreviewTokenCountRunnable(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Posted task that calls PreviewFragment.updateTokenCount on the held fragment.
        PreviewFragment.updateTokenCount(fragment);
    }
}
