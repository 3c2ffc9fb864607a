/*
 * Lists UserListItem rows with a photo, a name and a manage button in an ArrayAdapter-backed list.
 * getView loads each row's image through Glide and skips the load when the same bytes were already
 * requested for that view. It attaches to the button a click listener chosen by actionMode and
 * built with this adapter and the row's item. The UserManageListener passed in is kept in a public
 * field.
 */
package com.elrelin.coloradaptinglivewallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elrelin.coloradaptinglivewallpaper.Model.UserListItem;
import com.elrelin.coloradaptinglivewallpaper.Others.RadiusImageView;
import com.elrelin.coloradaptinglivewallpaper.R;

import java.util.ArrayList;
import java.util.Arrays;

public final class UserManageAdapter extends ArrayAdapter {

    public final UserManageListener listener;
    private final Context context;
    /**
     * Picks the button behaviour: SecondaryActionClickListener when true, PrimaryActionClickListener when false.
     */
    private final boolean actionMode;

    public UserManageAdapter(Context context, ArrayList<UserListItem> objects, boolean actionMode, UserManageListener listener) {
        super(context, android.R.layout.simple_list_item_1, objects);

        this.context = context;
        this.listener = listener;
        this.actionMode = actionMode;
    }

    /**
     * Casts the raw ArrayAdapter element back to UserListItem, the element type the constructor
     * takes.
     */
    public final UserListItem getUserItem(int position) {
        return (UserListItem) super.getItem(position);
    }

    /**
     * Routed through getUserItem so callers of the untyped getItem also receive UserListItem
     * objects.
     */
    @Override
    public final Object getItem(int position) {
        return getUserItem(position);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        UserManageViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user_manage, parent, false);

            holder = new UserManageViewHolder();
            holder.userImage = (RadiusImageView) convertView.findViewById(R.id.user_image);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
            holder.manageButton = (ImageView) convertView.findViewById(R.id.user_manage_button);

            convertView.setTag(holder);
        } else {
            holder = (UserManageViewHolder) convertView.getTag();
        }

        UserListItem userItem = getUserItem(position);

        // 리스트 유저 이미지 지정
        byte[] userImage = userItem.getUserImage();
        if (userImage != null && userImage.length != 0) {

            // A load is issued only when the hash stored on the row's holder differs from the hash
            // of the current bytes. The hash is stored before loading, so each distinct image is
            // requested once per row view until the view shows another one.
            if (holder.imageHashKey != Arrays.hashCode(userImage)) {
                holder.imageHashKey = Arrays.hashCode(userImage);

                // Glide decodes the bytes at 50 by 50 pixels and caches the source on disk.
                Glide.with(context)
                        .load(userImage)
                        .override(50, 50)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(holder.userImage);
            }

        } else {
            // Without image bytes the gender default is loaded, with "F" choosing the woman
            // drawable.
            int placeholder = R.drawable.img_profile_man;
            if (userItem.getFriendItem().getFriendUser().getGenderCode().equals("F")) {
                placeholder = R.drawable.img_profile_woman;
            }

            // Resetting the hash to 0 makes a later bind with image bytes on this view pass the
            // comparison and start a load.
            holder.imageHashKey = 0;
            Glide.with(context).load(Integer.valueOf(placeholder)).into(holder.userImage);
        }


        // 리스트 유저 이름 지정
        String userName = userItem.getUserName();
        if (userName != null) {
            holder.userName.setText(userName);
        }

        // A new listener is attached on every bind because the button view is recycled and must
        // act on this row's item, not the one it last showed.
        if (actionMode) {

            holder.manageButton.setOnClickListener(new SecondaryActionClickListener(this, userItem));

        } else {

            holder.manageButton.setOnClickListener(new PrimaryActionClickListener(this, userItem));
        }

        return convertView;
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    final class UserManageViewHolder {
        RadiusImageView userImage;
        TextView userName;
        ImageView manageButton;
        /**
         * Arrays.hashCode of the bytes last requested for this view, or 0 after a default image
         * was loaded.
         */
        int imageHashKey;

    }

    /**
     * Callbacks carrying a user's name and call number for the two button behaviours.
     */
    public interface UserManageListener {
        void onPrimaryAction(String userName, String callNumber);

        void onSecondaryAction(String userName, String callNumber);
    }
}
