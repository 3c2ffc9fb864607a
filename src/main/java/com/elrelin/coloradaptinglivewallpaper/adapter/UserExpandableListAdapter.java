/*
 * Backs an ExpandableListView of user rows grouped under string headers, where group i's children
 * are the list at index i of childrenItems. Each child row shows the user's photo or a
 * gender-based default, the name, the English country name and the flag. Users other than the
 * current one also get their local time with a sun or moon icon. Row views are recycled through a
 * holder stored as the tag, so every bind resets each visibility and image it may change. Group
 * headers expand their group each time they are drawn.
 */
package com.elrelin.coloradaptinglivewallpaper.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserListItem;
import com.elrelin.coloradaptinglivewallpaper.Others.CountryFlags.CountryFlag;
import com.elrelin.coloradaptinglivewallpaper.Others.RadiusImageView;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ExpandableListAdapter는 데이터로서 두개의 ArrayList를 가집니다.
 * 하나는 parent_item, 다른 하나는 parent_item의 children_item입니다.
 * children_item은 ArrayList의 ArrayList입니다.
 * <p>
 * 이것은 parent_item의 첫번째 item 갯수가 children_item의 첫번째 ArrayList의 갯수와 같아야 한다는 것을 의미합니다.
 * 이것은 또한 데이터가 매우 구조화되어야 한다는 것을 의미합니다.
 *
 * 그리고 parent_item의 갯수는 반드시 children_item의 첫번째 dimension(ArrayList)의 갯수와 같아야 합니다.
 */


public final class UserExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<String> groups;
    /**
     * Must hold at least one inner list per group, since getChildrenCount and getChild index it by
     * group position.
     */
    private ArrayList<ArrayList<UserListItem>> childrenItems;

    public UserExpandableListAdapter(Context context, ArrayList<String> groups, ArrayList<ArrayList<UserListItem>> childrenItems) {
        this.context = context;
        this.groups = groups;
        this.childrenItems = childrenItems;
    }

    /**
     * Calls the superclass directly, so unlike the notifyDataSetChanged override below it skips
     * the DebugLog trace.
     */
    public final void refresh() {
        super.notifyDataSetChanged();
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return childrenItems.get(groupPosition).get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public final View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user_list, parent, false);

            holder = new ChildViewHolder();

            holder.userImage = (RadiusImageView) convertView.findViewById(R.id.user_image);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
            holder.countryFlag = (ImageView) convertView.findViewById(R.id.country_image);
            holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            holder.dayIcon = (ImageView) convertView.findViewById(R.id.day_img);
            holder.clockText = (TextView) convertView.findViewById(R.id.clock_text);

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        final UserListItem userItem = (UserListItem) getChild(groupPosition, childPosition);

        // 리스트 유저 이미지 지정
        byte[] userImage = userItem.getUserImage();
        if (userImage != null && userImage.length != 0) {

            // The gender-based default, with "F" choosing the woman drawable, is the placeholder
            // shown while Glide decodes the bytes, with the source cached on disk.
            int placeholder = R.drawable.img_profile_man;
            if (userItem.getFriendItem().getFriendUser().getGenderCode().equals("F")) {
                placeholder = R.drawable.img_profile_woman;
            }

            Glide.with(context)
                    .load(userImage)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .placeholder(placeholder)
                    .into(new BitmapImageViewTarget(holder.userImage) {
                        // Sets the decoded bitmap as it is, leaving any rounding to
                        // RadiusImageView.
                        @Override
                        protected void setResource(Bitmap resource) {
                            holder.userImage.setImageBitmap(resource);
                        }
                    });
        } else {

            int placeholder = R.drawable.img_profile_man;
            if (userItem.getFriendItem().getFriendUser().getGenderCode().equals("F")) {
                placeholder = R.drawable.img_profile_woman;
            }

            // Clearing cancels any Glide request still pending on this recycled view, so a late
            // photo from its previous row cannot replace the default image.
            Glide.clear(holder.userImage);
            holder.userImage.setImageResource(placeholder);
        }


        // 리스트 유저 이름 지정
        String userName = userItem.getUserName();
        if (userName != null) {
            holder.userName.setText(userName);
        }

        // 국가 도시 이름 지정
        final String countryCode = userItem.getCountryCode().toUpperCase(Locale.US);
        // A Locale with an empty language and this country code yields the country name in US
        // English, for example "JP" gives "Japan".
        Locale locale = new Locale("", userItem.getCountryCode());
        String country = locale.getDisplayCountry(Locale.US);
        holder.countryName.setText(country);

        // 국기
        final CountryFlag flag = CountryFlag.valueOf(countryCode);
        holder.countryFlag.setImageResource(flag.flagResId);

        // A row whose friend call number equals AppConfig.userName is treated as the current
        // user's own row.
        if (userItem.getFriendItem().getFriendUserCallNumber().equals(AppConfig.userName)) {
            // 자기 자신에 리스트일 경우 구분선을 없애고 시계 부분을 감춘다.
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.GONE);
            holder.clockText.setVisibility(View.GONE);
            holder.dayIcon.setVisibility(View.GONE);

        } else {
            // 현재시각정보

            Date date = new Date();
            // Formatting in the friend's time zone makes clockText show their local time;
            // TimeZone.getTimeZone falls back to GMT for an id it does not recognize.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone(userItem.getFriendItem().getFriendUser().getTimezone()));
            String currentTIME = sdf.format(date);
            if (currentTIME != null) {
                holder.clockText.setText(currentTIME);
            }

            // After format, the formatter's calendar holds the date's fields in the friend's zone,
            // so HOUR_OF_DAY is their local hour. Hours 7 to 17 give the sun icon, so 06:59 and
            // 18:00 both show the moon.
            int hour = sdf.getCalendar().get(Calendar.HOUR_OF_DAY);
            if (hour > 6 && hour < 18) {
                holder.dayIcon.setImageResource(R.drawable.icon_sun);
            } else {
                holder.dayIcon.setImageResource(R.drawable.icon_moon);
            }

            // Made visible again because a recycled view may come from an own row where both were
            // hidden.
            holder.clockText.setVisibility(View.VISIBLE);
            holder.dayIcon.setVisibility(View.VISIBLE);
        }

        // Runs last: the last child and the user's own row hide the divider, the other rows show it.
        if (isLastChild || userItem.getFriendItem().getFriendUserCallNumber().equals(AppConfig.userName)) {
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Throws if childrenItems has no entry for groupPosition.
     */
    public final int getChildrenCount(int groupPosition) {
        return this.childrenItems.get(groupPosition).size();
    }

    public final Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    public final int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.expandable_parent_view, parent, false);
        }

        final TextView item = (TextView) convertView.findViewById(R.id.expandable_parent_text);
        item.setText(getGroup(groupPosition).toString());

        // The parent must be an ExpandableListView or the cast throws. Expanding on every header
        // bind means a group is opened again whenever its header is bound.
        ExpandableListView eLV = (ExpandableListView) parent;
        eLV.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Adds a trace log before notifying; refresh bypasses it.
     */
    @Override
    public final void notifyDataSetChanged() {
        DebugLog.trace();
        super.notifyDataSetChanged();
    }


    final class ChildViewHolder {
        RadiusImageView userImage;
        TextView userName;
        ImageView countryFlag;
        TextView countryName;
        ImageView dayIcon;
        TextView clockText;
    }
}
