/*
 * Lets UserListFragment hand the refresh of its own profile image to any Runnable queue, such as a
 * Handler post; the fragment is held until the task runs.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

/**
 * Runnable that calls updateMyProfileImage on the captured fragment when run.
 */
final class UserListProfileImageRunnable implements Runnable {
    private final UserListFragment fragment;

    public UserListProfileImageRunnable(UserListFragment fragment) {
        this.fragment = fragment;
    }

    // java.lang.Runnable
    @Override
    public final void run() {
        UserListFragment.updateMyProfileImage(fragment);
    }
}
