package com.elrelin.coloradaptinglivewallpaper.Fragment;

/**
 * Runnable that calls updateMyProfileName on the captured fragment when run.
 */
final class UserListReloadRunnable implements Runnable {
    private final UserListFragment fragment;

    public UserListReloadRunnable(UserListFragment fragment) {
        this.fragment = fragment;
    }

    // java.lang.Runnable
    @Override
    public final void run() {
        UserListFragment.updateMyProfileName(fragment);
    }
}
