/*
 * A click handler holding a DirectCallActivity. Any click on the attached view calls the static
 * showEmoticonTab with that activity and ignores the view.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

final class EmoticonTabClickListener implements View.OnClickListener {
    private final DirectCallActivity activity;

    public EmoticonTabClickListener(DirectCallActivity directCallActivity) {
        this.activity = directCallActivity;
    }

    @Override
    public final void onClick(View view) {
        DirectCallActivity.showEmoticonTab(this.activity);
    }
}
