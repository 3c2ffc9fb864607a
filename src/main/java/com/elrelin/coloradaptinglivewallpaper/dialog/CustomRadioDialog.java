/*
 * Shows a single-choice list of CustomRadioItem rows, where each row also carries a lock flag that
 * is reported to a SelectionLockListener. A tap goes through the click listener set in onCreate to
 * onItemSelected. That method copies the row's description, value and lock flag into the inherited
 * fields, tells the listener the lock state, then moves the highlight and redraws. unlockAll
 * clears the lock on every row and redraws. onCreate also caps the list height when there are more
 * than five items.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrelin.coloradaptinglivewallpaper.Model.CustomRadioItem;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.util.ArrayList;

/**
 * A radio list dialog with lock option.
 */
public final class CustomRadioDialog extends RadioListDialog {

    private final SelectionLockListener lockListener;
    /**
     * A size of 0 with UNSPECIFIED lets the measured row take its natural height instead of being
     * limited by the parent.
     */
    private final int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    private int itemCount;

    public CustomRadioDialog(final Context context,
                             final ArrayList<CustomRadioItem> items,
                             final SelectionLockListener listener) {
        super(context, items, listener);
        this.lockListener = listener;
        // Taken from the constructor list so onCreate can decide on the height cap.
        itemCount = items.size();
    }

    public static void onItemSelected(CustomRadioDialog dialog, int position) {
        dialog.description = dialog.adapter.getItem(position).getDesc();
        dialog.value = dialog.adapter.getItem(position).getValue();
        dialog.locked = dialog.adapter.getItem(position).isLock();

        new StringBuilder().append("selected : ").append(dialog.description).append(" , ").append(dialog.value);
        DebugLog.log();
        // The listener hears the new lock state before the highlight moves to the tapped row.
        dialog.lockListener.onLockChanged(dialog.locked);

        dialog.adapter.selectedPosition = position;
        dialog.adapter.notifyDataSetChanged();
    }

    public final void unlockAll() {
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).setLock(false);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                onItemSelected(CustomRadioDialog.this, position);
            }
        });

        // Get the height
        final ListView listView = list;
        ListAdapter listAdapter = listView.getAdapter();
        // Only the first row is measured, and its height stands for every row in the cap below.
        View listItem = listAdapter.getView(0, null, listView);
        listItem.measure(measureSpec, measureSpec);
        int itemHeight = listItem.getMeasuredHeight();

        if (itemCount > 5) {
            ViewGroup.LayoutParams layoutParams = list.getLayoutParams();
            // For example, a row measured at 60 px gives (int)(60 * 7.5) = 450 px, so seven and a
            // half rows are visible; lists of five or fewer rows keep their layout height.
            layoutParams.height = (int) (itemHeight * 7.5);
            list.setLayoutParams(layoutParams);
            list.requestLayout();
        }
    }

    public interface SelectionLockListener extends SelectionListener {
        void onLockChanged(final boolean locked);
    }
}
