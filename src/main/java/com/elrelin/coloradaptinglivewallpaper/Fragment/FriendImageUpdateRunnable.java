/*
 * Carries a friend number, image bytes and a tag name into a deferred call to
 * UserListFragment.updateFriendImage, and run forwards all four unchanged.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

/**
 * Posted after a friend's image is downloaded; it puts the image into that friend's rows.
 */
final class FriendImageUpdateRunnable implements Runnable {
    private final UserListFragment fragment;
    private final String friendNumber;
    /**
     * The array reference is kept, not copied, so changes made to it before run are seen by
     * updateFriendImage.
     */
    private final byte[] profileByte;
    private final String tagName;

    FriendImageUpdateRunnable(UserListFragment fragment, String friendNumber, byte[] profileByte, String tagName) {
        this.fragment = fragment;
        this.friendNumber = friendNumber;
        this.profileByte = profileByte;
        this.tagName = tagName;
    }

    @Override
    public final void run() {
        UserListFragment.updateFriendImage(fragment, friendNumber, profileByte, tagName);
    }
}
