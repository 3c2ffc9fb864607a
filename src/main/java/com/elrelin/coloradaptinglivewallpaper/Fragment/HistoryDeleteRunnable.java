/*
 * Postable task that runs HistoryFragment.deleteHistoryAt for one fragment when it executes, not
 * when it is built.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

final class HistoryDeleteRunnable implements Runnable {
    private final HistoryFragment fragment;
    /**
     * Stored without a bounds check; it must still be valid for deleteHistoryAt when run()
     * executes.
     */
    private final int position;

    public HistoryDeleteRunnable(HistoryFragment fragment, int pos) {
        this.fragment = fragment;
        this.position = pos;
    }

    @Override
    public final void run() {
        // The position is captured at creation and passed to deleteHistoryAt unchanged.
        HistoryFragment.deleteHistoryAt(fragment, position);
    }
}
