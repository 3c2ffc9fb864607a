/*
 * Empties the EditText supplied at construction whenever the attached view is clicked. The clicked
 * view does not have to be that EditText.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;
import android.widget.EditText;

final class ClearTextClickListener implements View.OnClickListener {
    private final EditText editText;

    public ClearTextClickListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void onClick(View view) {
        this.editText.setText("");
    }
}
