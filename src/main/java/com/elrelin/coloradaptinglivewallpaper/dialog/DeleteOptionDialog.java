/*
 * Shows a one-row menu whose only entry is the localized delete label; tapping it calls
 * DeleteListener.onDelete and closes the dialog. The shared list layout's title, confirm and
 * cancel views are hidden so that only the list shows, and the window background is made
 * transparent.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elrelin.coloradaptinglivewallpaper.Base.ScaledDialog;
import com.elrelin.coloradaptinglivewallpaper.R;

public final class DeleteOptionDialog extends ScaledDialog {
    private final DeleteListener listener;

    public DeleteOptionDialog(Context context, DeleteListener listener) {
        super(context);
        setContentView(R.layout.dialog_custom_list_base);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.listener = listener;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.dialog_title).setVisibility(View.GONE);
        findViewById(R.id.dialog_confirm).setVisibility(View.GONE);
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);

        // The label is kept in TXT so the click handler can compare the tapped row against it.
        final String TXT = getContext().getString(R.string.LN_DELETE);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        adapter.add(TXT);

        ListView list = (ListView) findViewById(R.id.item_container);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
                removeIfMatches(DeleteOptionDialog.this, adapter, TXT, which);
            }
        });

        list.setAdapter(adapter);
    }

    /**
     * Acts only when the tapped row's text equals TXT; because the adapter holds that single
     * entry, a tap on it always deletes. listener must be non-null, or the onDelete call throws
     * before dismiss runs.
     */
    public static void removeIfMatches(DeleteOptionDialog dialog, ArrayAdapter adapter, String TXT, int which) {
        if(((String)adapter.getItem(which)).equals(TXT)) {
            dialog.listener.onDelete();
            dialog.dismiss();
        }
    }

    public interface DeleteListener {
        void onDelete();
    }
}
