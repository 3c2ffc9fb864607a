/*
 * Shows a list of CustomRadioItem rows with one current choice and reports that choice when the
 * confirm button is pressed. The fields description, value and locked mirror the chosen row. The
 * constructor seeds them from the first item, and selectItem and selectPosition move them to a
 * given row and mark that row on the adapter. confirmSelection then sends description and value to
 * the SelectionListener and dismisses. Subclasses can read this protected state.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Base.ScaledDialog;
import com.elrelin.coloradaptinglivewallpaper.Model.CustomRadioItem;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.adapter.RadioItemAdapter;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.util.ArrayList;

public class RadioListDialog extends ScaledDialog {
    protected Context context;
    protected ArrayList<CustomRadioItem> items;
    protected ListView list;
    protected RadioItemAdapter adapter;
    protected String description;

    /**
     * Snapshot of the choice handed to the listener. As an inner class, each instance also holds a
     * reference to its dialog.
     */
    public final class SelectedItem {
        private String description;
        public String value;

        public SelectedItem(String description, String value) {
            this.description = description;
            this.value = value;
        }
    }

    protected String value;
    protected SelectionListener listener;
    protected boolean locked;

    public interface SelectionListener {
        void onSelected(SelectedItem item);
    }

    public RadioListDialog(Context context, ArrayList<CustomRadioItem> items, SelectionListener listener) {
        super(context);
        setContentView(R.layout.dialog_custom_list_base);
        this.context = context;
        this.listener = listener;

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.items = items;
        this.list = (ListView) findViewById(R.id.item_container);

        findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                confirmSelection(RadioListDialog.this);
            }
        });

        findViewById(R.id.dialog_cancel).setOnClickListener(new RadioListCancelClickListener(this));

        // With more than five items the list is fixed at scale(250) so that it scrolls; with five
        // or fewer it keeps the height the layout gives it.
        if(items.size() > 5) {
            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = scale(250);

            list.setLayoutParams(params);
            list.requestLayout();
        }

        this.adapter = new RadioItemAdapter(this.context);
        this.list = (ListView) findViewById(R.id.item_container);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new RadioListItemClickListener(this));

        for (CustomRadioItem item : this.items) {
            adapter.add(item);
        }

        // An empty list leaves description and value null, so confirming then reports a
        // SelectedItem of nulls.
        if (adapter.getCount() != 0) {
            this.description = adapter.getItem(0).getDesc();
            this.value = adapter.getItem(0).getValue();

            this.locked = adapter.getItem(0).isLock();
        }
    }

    /**
     * Static twin of selectPosition that also logs. which must be a valid adapter index, or
     * getItem throws IndexOutOfBoundsException.
     */
    public static void selectItem(RadioListDialog dialog, int which) {
        dialog.description = dialog.adapter.getItem(which).getDesc();
        dialog.value = dialog.adapter.getItem(which).getValue();

        dialog.locked = dialog.adapter.getItem(which).isLock();
        new StringBuilder().append("selected : ").append(dialog.description).append(" , ").append(dialog.value);
        DebugLog.log();

        RadioItemAdapter adapter = dialog.adapter;
        // Storing the position on the adapter and calling notifyDataSetChanged makes the list
        // rebind its rows with the new position.
        adapter.selectedPosition = which;
        adapter.notifyDataSetChanged();
    }

    /**
     * Reports the state last set by the constructor or by a select call, so with no tap it sends
     * the first item. listener must be non-null, and it is called before dismiss.
     */
    public final void confirmSelection(RadioListDialog dialog) {
        dialog.listener.onSelected(new SelectedItem(dialog.description, dialog.value));
        dialog.dismiss();
    }

    public final void setTitle(String title) {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
    }

    public final void selectPosition(int position) {
        description = adapter.getItem(position).getDesc();
        value = adapter.getItem(position).getValue();

        locked = adapter.getItem(position).isLock();

        RadioItemAdapter adapter = this.adapter;
        adapter.selectedPosition = position;
        adapter.notifyDataSetChanged();
    }

    public final void setConfirmText(String title) {
        ((TextView) findViewById(R.id.dialog_confirm)).setText(title);
    }
}
