/*
 * Click listener that forwards its fragment and the clicked view to the static
 * CallFragment.toggleTranslate.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class CallTranslateClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; only the view differs from click to click.
     */
    private final CallFragment fragment;
    public CallTranslateClickListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Passes the clicked view on to CallFragment.toggleTranslate.
        CallFragment.toggleTranslate(fragment, v);
    }
}
