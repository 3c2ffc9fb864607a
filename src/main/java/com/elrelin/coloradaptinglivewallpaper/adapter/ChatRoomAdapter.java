/*
 * Lists chat rooms as ChatRoomFragment.ChatEntry rows, each showing a profile picture or a gender
 * placeholder, a name, the last message, an unread badge, a type icon and a time label. getView
 * reuses rows through a ChatRoomViewHolder stored in the view tag and sets each view again on
 * every bind. Removing an entry, through either remove or removeAndRecycle, recycles its profile
 * bitmap first. indexOfUser finds a row by userCallNumber.
 */
package com.elrelin.coloradaptinglivewallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Fragment.ChatRoomFragment;
import com.elrelin.coloradaptinglivewallpaper.Others.RadiusImageView;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public final class ChatRoomAdapter extends ArrayAdapter<ChatRoomFragment.ChatEntry> {

    private Context context;

    public ChatRoomAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
    }

    /**
     * Scans the rows in order and returns the first index whose userCallNumber equals userId, or
     * -1 when none match.
     */
    public final int indexOfUser(String userId) {
        for (int i = 0; i < this.getCount(); ++i) {
            if (this.getItem(i).userCallNumber.equals(userId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * After this call the entry's bitmap is recycled, so it must not be drawn or reused elsewhere.
     */
    public final void removeAndRecycle(ChatRoomFragment.ChatEntry entry) {
        if (entry.profileImage != null) {
            entry.profileImage.recycle();
        }
        // Calls super.remove directly, because the overridden remove routes back to this method
        // and would recurse.
        super.remove(entry);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final ChatRoomAdapter.ChatRoomViewHolder holder;
        View itemView;
        if (convertView == null) {
            itemView = LayoutInflater.from(this.context).inflate(R.layout.item_chat_room, parent, false);
            holder = new ChatRoomViewHolder();
            holder.userImage = itemView.findViewById(R.id.chat_room_item_user_img);
            holder.name = itemView.findViewById(R.id.chat_room_item_name);
            holder.messageText = itemView.findViewById(R.id.chat_room_item_msg_text);
            holder.messageImage = itemView.findViewById(R.id.chat_room_item_msg_img);
            holder.clock = itemView.findViewById(R.id.chat_room_item_clock);
            holder.badge = itemView.findViewById(R.id.chat_room_badge);
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (ChatRoomAdapter.ChatRoomViewHolder) convertView.getTag();
        }
        ChatRoomFragment.ChatEntry info = this.getItem(position);
        //유저 사진
        if (info.profileImage != null) {
            holder.userImage.setImageBitmap(info.profileImage);
        } else {
            // Only the exact value "F" selects the woman placeholder; any other value gets the man
            // placeholder.
            if (info.gender.equals("F")) {
                holder.userImage.setImageResource(R.drawable.img_profile_woman);
            } else {
                holder.userImage.setImageResource(R.drawable.img_profile_man);
            }
        }
        //이름
        if (info.userName != null) {
            holder.name.setText(info.userName);
        } else {
            holder.name.setText("");
        }
        //내용
        if (info.message == null || info.message.equals("")) {
            holder.messageText.setText("");
        } else {
            holder.messageText.setText(info.message);
        }
        //읽지 않은 메시지 개수 존재
        if (info.unreadCount == 0) {
            holder.badge.setVisibility(View.GONE);
        } else {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(info.unreadCount + "");
        }

        int type = info.type;
        // Type 10 and any unlisted type hide the icon and clear its drawable; types 14, 11, 15, 16
        // and 17 each show their own icon.
        if (type == 10) {
            //일반 글씨
            holder.messageImage.setVisibility(View.GONE);
            holder.messageImage.setImageDrawable(null);
        } else if (type == 14) {
            //파일
            holder.messageImage.setVisibility(View.VISIBLE);
            holder.messageImage.setImageResource(R.drawable.icon_mov);
        } else if (type == 11) {
            //이미지
            holder.messageImage.setVisibility(View.VISIBLE);
            holder.messageImage.setImageResource(R.drawable.icon_img);
        } else if (type == 15) {
            holder.messageImage.setImageResource(R.drawable.icon_call_o);
            holder.messageImage.setVisibility(View.VISIBLE);
        } else if (type == 16) {
            holder.messageImage.setImageResource(R.drawable.icon_call_x);
            holder.messageImage.setVisibility(View.VISIBLE);
        } else if (type == 17) {
            holder.messageImage.setImageResource(R.drawable.icon_call_o);
            holder.messageImage.setVisibility(View.VISIBLE);
        } else {
            holder.messageImage.setVisibility(View.GONE);
            holder.messageImage.setImageDrawable(null);
        }
        //날짜
        try {
            String lastData = info.time;
            // time must match this pattern. A day difference of 0 shows only hour and minute;
            // anything else shows the full date.
            long days = AppUtils.daysBetween("yyyy-MM-dd HH:mm:ss", getItem(position).time);
            SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = fullFormat.parse(lastData);
            SimpleDateFormat displayFormat;
            if (days == 0L) {
                displayFormat = new SimpleDateFormat("HH:mm");
            } else {
                displayFormat = new SimpleDateFormat("yyyy/MM/dd");
            }
            String formatted = displayFormat.format(date);
            holder.clock.setText(formatted);
        } catch (IllegalArgumentException | ParseException e) {
            // On failure the clock keeps whatever text the recycled row had before.
            e.printStackTrace();
        }

        return itemView;
    }

    @Override
    public final void remove(ChatRoomFragment.ChatEntry item) {
        // Routing the standard remove through removeAndRecycle means callers of
        // ArrayAdapter.remove also free the bitmap.
        this.removeAndRecycle(item);
    }

    @Override
    public final void sort(Comparator<? super ChatRoomFragment.ChatEntry> comparator) {
        super.sort(comparator);
    }

    final class ChatRoomViewHolder {
        TextView clock;
        TextView badge;
        ImageView messageImage;
        TextView messageText;
        TextView name;
        RadiusImageView userImage;

        private ChatRoomViewHolder() {
        }
    }
}
