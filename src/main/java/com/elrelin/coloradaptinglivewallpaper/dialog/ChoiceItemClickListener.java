/*
 * Passes a tapped row's position, together with the dialog given at construction, to
 * BirthYearDialog.pickYear, so the dialog decides what that position means.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards list item clicks to the year choice dialog.
 */
final class ChoiceItemClickListener implements AdapterView.OnItemClickListener {

    private final BirthYearDialog owner;

    public ChoiceItemClickListener(
            final BirthYearDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(
            final AdapterView adapterView,
            final View view, int position, long id) {
        BirthYearDialog.pickYear(owner, position);
    }
}
