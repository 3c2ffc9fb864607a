package com.elrelin.coloradaptinglivewallpaper.Fragment;

/**
 * Runnable that calls updateMyProfileImage on the captured fragment when run.
 */
final class UserListRefreshRunnable implements Runnable {
    private final UserListFragment fragment;

    public UserListRefreshRunnable(UserListFragment fragment) {
        this.fragment = fragment;
    }

    // java.lang.Runnable
    @Override
    public final void run() {
        UserListFragment.updateMyProfileImage(fragment);
    }
}
