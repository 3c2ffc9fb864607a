/*
 * Reports a primary action for one UserListItem. The adapter's listener field is also read at
 * click time, so it can be replaced after this listener is attached. The item must have a friend
 * item when clicked, because its call number is read without a null check.
 */
package com.elrelin.coloradaptinglivewallpaper.adapter;

import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.Model.UserListItem;

/**
 * Like the secondary handler but fires onPrimaryAction; it also passes the friend call number, read at
 * click time.
 */
final class PrimaryActionClickListener implements View.OnClickListener {

    private final UserManageAdapter handler;
    private final UserListItem user;

    public PrimaryActionClickListener(UserManageAdapter handler, UserListItem user) {
        this.handler = handler;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        this.handler.listener.onPrimaryAction(this.user.getUserName(), this.user.getFriendItem().getFriendUserCallNumber());
    }
}
