/*
 * Click handler for the emoticon tab of PreviewFragment; a tap switches the tab highlight and
 * refills the grid with only the emoticons already downloaded.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.view.View;

final class PreviewEmotionTabClickListener implements View.OnClickListener {
    private final PreviewFragment fragment;
    public PreviewEmotionTabClickListener(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Any click on this view only calls PreviewFragment.showEmoticonList.
        PreviewFragment.showEmoticonList(fragment);
    }
}
