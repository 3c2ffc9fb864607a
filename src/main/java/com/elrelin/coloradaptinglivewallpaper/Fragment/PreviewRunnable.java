package com.elrelin.coloradaptinglivewallpaper.Fragment;

final class PreviewRunnable implements Runnable {
    private final PreviewFragment fragment;
    public PreviewRunnable(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Posted task that calls PreviewFragment.updateTokenCount on the held fragment.
        PreviewFragment.updateTokenCount(fragment);
    }
}
