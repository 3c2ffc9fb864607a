/*
 * Lets the user pick a photo source from a two-row list, camera or photo album, and reports the
 * choice to a SourceSelectedListener as SOURCE_VALUE_CAMERA or SOURCE_VALUE_ALBUM. onCreate sets
 * the title, hides the confirm and cancel buttons and fills the list. Taps go through
 * ItemSelectListener to onSourceItemClick. The tapped row is matched by its text against the same
 * string resources used to build the list, so the rows and the checks must use the same resource
 * ids.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Base.ScaledDialog;
import com.elrelin.coloradaptinglivewallpaper.R;

public final class PhotoSourceDialog extends ScaledDialog {

    private final Context context;
    private final SourceSelectedListener listener;
    private ArrayAdapter<String> adapter;

    public PhotoSourceDialog(Context context, SourceSelectedListener listener) {
        super(context);
        setContentView(R.layout.dialog_custom_list_base);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.context = context;
        this.listener = listener;
    }

    public static void onSourceItemClick(PhotoSourceDialog dialog, int position) {
        final String CAMERA_MENU_TEXT = dialog.context.getString(R.string.LN_FRIEND_CAMERA);
        final String PHOTO_ALBUM_MENU_TEXT = dialog.context.getString(R.string.LN_FRIEND_PHOTO_ALBUM);

        // The adapter is created in onCreate, so this only works for taps after the list exists.
        String selectedItem = dialog.adapter.getItem(position);

        // Rows are told apart by text, not position; a row matching neither string leaves the
        // dialog open and notifies nobody.
        if (selectedItem.equals(CAMERA_MENU_TEXT)) {
            dialog.dismissWithSource(SourceSelectedListener.SOURCE_VALUE_CAMERA);
            return;
        }

        if (selectedItem.equals(PHOTO_ALBUM_MENU_TEXT)) {
            dialog.dismissWithSource(SourceSelectedListener.SOURCE_VALUE_ALBUM);
        }
    }

    private void dismissWithSource(int source) {
        // The dialog is closed before the listener runs, so whatever the listener opens appears
        // with this dialog already gone.
        dismiss();
        listener.onSourceSelected(source);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title.
        String title = context.getString(R.string.LN_FRIEND_MY_FRIEND);
        TextView dialogTitle = (TextView) findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        findViewById(R.id.dialog_confirm).setVisibility(View.GONE);
        // With both buttons gone, tapping a row is the only choice the dialog offers.
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);

        // Make the list.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        adapter.add(context.getString(R.string.LN_FRIEND_CAMERA));
        adapter.add(context.getString(R.string.LN_FRIEND_PHOTO_ALBUM));

        ListView listView = (ListView) findViewById(R.id.item_container);
        listView.setOnItemClickListener(new ItemSelectListener(this));
        listView.setAdapter(adapter);
    }

    public interface SourceSelectedListener {
        int SOURCE_VALUE_CAMERA = 1;
        int SOURCE_VALUE_ALBUM = 0;

        void onSourceSelected(int source);
    }
}
