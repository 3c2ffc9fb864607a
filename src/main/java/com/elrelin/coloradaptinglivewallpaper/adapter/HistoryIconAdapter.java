/*
 * Feeds a RecyclerView with circular profile icons, one per HistoryIconItem, and marks one row as
 * selected. onCreateViewHolder inflates a row whose holder finds the image view and the selection
 * indicator and passes clicks on to the optional listener. onBindViewHolder loads the item's own
 * image bytes, or a gender-based default drawable, through Glide. It then pads and decorates the
 * row by comparing its position with selectedPosition. The adapter never changes selectedPosition
 * or listener itself, so the caller sets both and must notify the adapter after moving the
 * selection so that the old and new rows rebind.
 */
package com.elrelin.coloradaptinglivewallpaper.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.elrelin.coloradaptinglivewallpaper.Model.HistoryIconItem;
import com.elrelin.coloradaptinglivewallpaper.Others.RadiousHistoryItemView;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

import java.util.ArrayList;

public final class HistoryIconAdapter extends RecyclerView.Adapter {

    /**
     * Position drawn as selected; it starts at 0, so the first row is highlighted until the caller
     * assigns another value.
     */
    public int selectedPosition;
    public OnItemClickListener listener;
    final Context context;
    /**
     * Shared with the caller; the item count and binding read this list directly, so changes to it
     * show only after a notify call.
     */
    public final ArrayList<HistoryIconItem> items;

    public HistoryIconAdapter(Context context, ArrayList<HistoryIconItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_content, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
        HistoryIconItem userItem = items.get(position);

        byte[] userImage = userItem.getUserImage();

        // A null or zero-length array means there is no user photo, so the else branch falls back
        // to a bundled drawable.
        if (userImage != null && userImage.length != 0) {

            Glide.with(context)
                    .load(userImage)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(holder.image) {
                        // Replaces Glide's default bitmap assignment so the decoded,
                        // center-cropped bitmap is shown as a circle instead of a square.
                        @Override
                        protected final void setResource(Bitmap resource) {

                            RoundedBitmapDrawable roundDrawable;
                            roundDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            roundDrawable.setCircular(true);
                            holder.image.setImageDrawable(roundDrawable);
                        }
                    });
        } else {
            // Gender code "F" selects the woman drawable and any other code selects the man
            // drawable; the same circular wrapping is applied below.
            Glide.with(context)
                    .load(Integer.valueOf(userItem.getGenderCode().equals("F") ? R.drawable.img_profile_woman : R.drawable.img_profile_man))
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(holder.image) {
                        @Override
                        protected final void setResource(Bitmap resource) {

                            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            roundDrawable.setCircular(true);
                            holder.image.setImageDrawable(roundDrawable);
                        }
                    });
        }


        float scale = context.getResources().getDisplayMetrics().density;
        FrameLayout parentView = (FrameLayout) holder.selectedIndicator.getParent();
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) parentView.getLayoutParams();


        // 선택 커서 컬러입히기
        if (selectedPosition == position) {
            // The selected row gets 5 units of padding and the rounded indicator background, while
            // other rows get 10 units and no background, so the selected icon area is larger. Both
            // values are scaled with the display density through AppUtils.scaleInt. Every bind
            // sets both padding and background, so a recycled holder never keeps a previous row's
            // highlight.
            int margin = AppUtils.scaleInt(5, scale);
            parentView.setPadding(margin, margin, margin, margin);
            holder.selectedIndicator.setBackgroundResource(R.drawable.corner_rounded_history_item);
        } else {
            int margin = AppUtils.scaleInt(10, scale);
            parentView.setPadding(margin, margin, margin, margin);
            holder.selectedIndicator.setBackground(null);
        }

        parentView.setLayoutParams(layoutParams);
    }

    /**
     * Returns null when the list is empty; on a non-empty list an out-of-range position still
     * throws from ArrayList.get.
     */
    public final HistoryIconItem getItem(int position) {
        if (items != null && !items.isEmpty()) {
            return items.get(position);
        }
        return null;
    }

    // item-click listener interface
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    final class HistoryViewHolder extends RecyclerView.ViewHolder {

        final RadiousHistoryItemView image;
        final View selectedIndicator;

        private HistoryViewHolder(View itemView) {
            super(itemView);
            image = (RadiousHistoryItemView) itemView.findViewById(R.id.history_content_image);
            selectedIndicator = itemView.findViewById(R.id.history_selected_img);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition gives the row's position at click time rather than
                        // the one captured at bind, so inserts or removals after binding do not
                        // shift which item is reported.
                        int position = getAdapterPosition();
                        listener.onItemClick(position);
                    }
                }
            });
        }
    }
}
