/*
 * Lets the user pick a birth year from a scrolling list. The constructor sets the layout and the
 * window width, and onCreate fills the list. pickYear turns a list position into its year string,
 * passes it to the listener if one is set, and closes the dialog.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elrelin.coloradaptinglivewallpaper.Base.ScaledDialog;
import com.elrelin.coloradaptinglivewallpaper.R;

import java.util.Calendar;

public final class BirthYearDialog extends ScaledDialog {
    private Context context;

    public YearSelectListener listener;
    public interface YearSelectListener {
        void onYearSelected(String value);
    }

    public BirthYearDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_birth_list);

        this.context = context;
        // Width is the screen width minus scale(80).
        getWindow().setLayout(getContext().getResources().getDisplayMetrics().widthPixels - scale(80), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stays null until onCreate runs on the first show; pickYear reads it, so it needs a dialog
     * that has been shown.
     */
    private ArrayAdapter<String> adapter;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.year_list);
        list.setAdapter(adapter);

        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = scale(250);

        list.setLayoutParams(params);
        list.requestLayout();

        list.setOnItemClickListener(new ChoiceItemClickListener(this));

        // Years from (current year - 14) down to 1902
        int year = Calendar.getInstance().get(Calendar.YEAR) - 14;
        // Row i holds (current year - 14 - i), so the list has (current year - 1915) rows.
        while (year > 1901)
            adapter.add("" + year--);

        adapter.notifyDataSetChanged();
        // Scrolls so that row 11, the year (current year - 25), sits at the top; in touch mode
        // this only positions the list and marks no row as chosen.
        list.setSelection(11);
    }

    /**
     * With no listener the dialog still closes, so every call dismisses it.
     */
    public static void pickYear(BirthYearDialog dialog, int position) {
        if(dialog.listener != null)
            dialog.listener.onYearSelected(dialog.adapter.getItem(position));

        dialog.dismiss();
    }
}
