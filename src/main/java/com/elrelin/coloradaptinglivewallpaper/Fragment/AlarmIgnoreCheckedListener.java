/*
 * Saves a settings switch into shared preferences under the key held in the pref_all_ignore_alarm
 * string resource, each time the switch's checked state changes.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.widget.CompoundButton;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

final class AlarmIgnoreCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingFragment fragment;

    public AlarmIgnoreCheckedListener(SettingFragment fragment) {
        this.fragment = fragment;
    }

    // android.widget.CompoundButton$OnCheckedChangeListener
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The value is stored inverted: checking the switch saves false, and unchecking it saves
        // true.
        AppUtils.putSharedBoolean(fragment.getString(R.string.pref_all_ignore_alarm), Boolean.valueOf(!isChecked));
    }
}
