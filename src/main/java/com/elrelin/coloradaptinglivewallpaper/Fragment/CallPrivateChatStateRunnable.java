/*
 * Postable task that opens CallFragment.showAcceptDialog for one fragment, so the dialog appears
 * when the task runs rather than when it is built.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

final class CallPrivateChatStateRunnable implements Runnable {
    private final CallFragment fragment;
    /**
     * Stored as given, with no range check; whatever showAcceptDialog requires of it applies.
     */
    private final int index;

    public CallPrivateChatStateRunnable(CallFragment fragment, int index)
    {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public final void run()
    {
        // The index is captured at creation and passed to showAcceptDialog when the task runs.
        CallFragment.showAcceptDialog(this.fragment, this.index);
    }
}
