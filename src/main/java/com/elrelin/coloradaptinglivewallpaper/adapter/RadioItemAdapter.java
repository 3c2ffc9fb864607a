/*
 * Lists CustomRadioItem entries as rows with a radio button, a lock icon and a description,
 * showing a single choice through selectedPosition. The adapter starts empty, so items are added
 * through ArrayAdapter methods, and each bind reads the item's lock flag and description.
 */
package com.elrelin.coloradaptinglivewallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Model.CustomRadioItem;
import com.elrelin.coloradaptinglivewallpaper.R;

public final class RadioItemAdapter extends ArrayAdapter<CustomRadioItem> {

    /**
     * Only the row at this position is drawn checked; the caller changes it and then notifies the
     * adapter to redraw the radio buttons.
     */
    public int selectedPosition = 0;
    private final Context context;

    public RadioItemAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        RadioItemViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.item_radio_and_text, parent, false);

            holder = new RadioItemViewHolder();
            holder.description = (TextView) convertView.findViewById(R.id.item_desc);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.item_radio);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.item_lock);

            convertView.setTag(holder);
        } else {
            holder = (RadioItemViewHolder) convertView.getTag();
        }

        // radio-button
        if (selectedPosition == position) {
            // Checked and enabled states are both set on every bind, since recycled row views keep
            // the state of whichever row used them last.
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }

        // lock
        if (getItem(position).isLock()) {
            // A locked item shows the lock icon and disables its radio button, so tapping the
            // button cannot check it.
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.radioButton.setEnabled(false);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
            holder.radioButton.setEnabled(true);
        }

        // description
        String desc = getItem(position).getDesc();
        if (desc != null) {
            holder.description.setText(desc);
        }

        return convertView;
    }

    final class RadioItemViewHolder {

        TextView description;
        RadioButton radioButton;
        ImageView lockIcon;
    }

}
