/*
 * Shows a fixed array of strings in a list, coloring the first row with the app's point color and
 * the rest black. It also maps a row position to the message string resource for that row. getView
 * reuses row views through a holder stored as the view's tag, and getMessageResId is static and
 * independent of the adapter's contents.
 */
package com.elrelin.coloradaptinglivewallpaper.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.R;

public final class MatchingChatListAdapter extends ArrayAdapter<String> {

    private final String TAG = "MatchingChatListAdapter";

    public MatchingChatListAdapter(Context context, String[] objects) {
        super(context, android.R.layout.simple_list_item_1, objects);
    }

    /**
     * Positions 1 to 17 map one-to-one to LN_CALL_MSG1 through LN_CALL_MSG17, so position 3
     * returns R.string.LN_CALL_MSG3. Position 0 and any other value, negatives included, give -1,
     * so callers must check for -1 before using the result as a resource id.
     */
    public static int getMessageResId(int position) {
        switch (position) {
            case 0:
                return -1;
            case 1:
                return R.string.LN_CALL_MSG1;
            case 2:
                return R.string.LN_CALL_MSG2;
            case 3:
                return R.string.LN_CALL_MSG3;
            case 4:
                return R.string.LN_CALL_MSG4;
            case 5:
                return R.string.LN_CALL_MSG5;
            case 6:
                return R.string.LN_CALL_MSG6;
            case 7:
                return R.string.LN_CALL_MSG7;
            case 8:
                return R.string.LN_CALL_MSG8;
            case 9:
                return R.string.LN_CALL_MSG9;
            case 10:
                return R.string.LN_CALL_MSG10;
            case 11:
                return R.string.LN_CALL_MSG11;
            case 12:
                return R.string.LN_CALL_MSG12;
            case 13:
                return R.string.LN_CALL_MSG13;
            case 14:
                return R.string.LN_CALL_MSG14;
            case 15:
                return R.string.LN_CALL_MSG15;
            case 16:
                return R.string.LN_CALL_MSG16;
            case 17:
                return R.string.LN_CALL_MSG17;
            default:
                return -1;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        MatchingChatViewHolder holder;
        // A new row is inflated only when the list has no view to recycle. The holder is stored as
        // the view's tag so later binds skip the findViewById lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_matching_chat_container, parent, false);

            holder = new MatchingChatViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.matching_chat_view);

            convertView.setTag(holder);
        } else {
            holder = (MatchingChatViewHolder) convertView.getTag();
        }

        holder.text.setText(getItem(position));

        // Both branches set a color because a recycled view that last showed row 0 would otherwise
        // keep the point color.
        if (position == 0) {
            holder.text.setTextColor(getContext().getResources().getColor(R.color.point1));
        } else {
            holder.text.setTextColor(Color.BLACK);
        }
        return convertView;
    }

    final class MatchingChatViewHolder {
        TextView text;
    }
}
