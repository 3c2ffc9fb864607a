/*
 * Lets UserListFragment hand the refresh of its own profile name to any Runnable queue, such as a
 * Handler post; the fragment is held until the task runs.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

/**
 * Runnable that calls updateMyProfileName on the captured fragment when run.
 */
final class UserListProfileNameRunnable implements Runnable {
    private final UserListFragment fragment;

    public UserListProfileNameRunnable(UserListFragment fragment) {
        this.fragment = fragment;
    }

    // java.lang.Runnable
    @Override
    public final void run() {
        UserListFragment.updateMyProfileName(fragment);
    }
}
