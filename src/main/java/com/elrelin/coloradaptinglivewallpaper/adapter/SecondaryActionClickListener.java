/*
 * Reports a secondary action for one UserListItem through the adapter's listener field, which is
 * looked up on each click rather than stored here. A click on an item whose getFriendItem returns
 * null throws a NullPointerException.
 */
package com.elrelin.coloradaptinglivewallpaper.adapter;

import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.Model.UserListItem;

/**
 * Reports the captured user's name and friend call number through onSecondaryAction; both are read at
 * click time, not at construction.
 */
final class SecondaryActionClickListener implements View.OnClickListener {

    private final UserManageAdapter handler;
    private final UserListItem user;

    public SecondaryActionClickListener(UserManageAdapter handler, UserListItem user) {
        this.handler = handler;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        this.handler.listener.onSecondaryAction(this.user.getUserName(), this.user.getFriendItem().getFriendUserCallNumber());
    }
}
