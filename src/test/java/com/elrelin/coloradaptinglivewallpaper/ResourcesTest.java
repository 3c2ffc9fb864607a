/*
 * Builds one screen of each kind the app has (an activity, a fragment tab, a dialog and an adapter
 * row) and asserts that every listed id resolves to a view of the expected class in its inflated
 * tree. The find helper fails with the missing id's resource entry name, and the last check also
 * confirms that the adapter binds the item's text into the row.
 */
package com.elrelin.coloradaptinglivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Activity.IntroduseActivity;
import com.elrelin.coloradaptinglivewallpaper.Fragment.SettingFragment;
import com.elrelin.coloradaptinglivewallpaper.Model.CustomRadioItem;
import com.elrelin.coloradaptinglivewallpaper.adapter.RadioItemAdapter;
import com.elrelin.coloradaptinglivewallpaper.dialog.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One screen of each kind inflates its layout and holds every view its class looks up. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void anActivityATabADialogAndAListItemFindTheirViews() {
        // setup() drives create, start and resume, so the layout is inflated and attached to the
        // window before the lookups.
        IntroduseActivity activity = Robolectric.buildActivity(IntroduseActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), TextView.class, R.id.introduce_version);
        find(activity.getWindow().getDecorView(), View.class, R.id.title_back, R.id.introduce_menu_lisence,
                R.id.introduce_menu_privacy_policy, R.id.introduce_menu_backout);

        SettingFragment tab = new SettingFragment();
        // commitNow attaches the fragment synchronously, so getView() is non-null on the next
        // line; android.R.id.content is the activity's content root.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        find(tab.getView(), View.class, R.id.setting_menu_hide_friends, R.id.setting_menu_cutout_friends,
                R.id.setting_menu_logout, R.id.setting_menu_contact, R.id.setting_menu_delete_call_history,
                R.id.setting_menu_review);
        find(tab.getView(), Switch.class, R.id.setting_menu_switch_all_alarm, R.id.setting_menu_blurry_option_switch);

        Dialog dialog = new ConfirmDialog(activity);
        find(dialog.getWindow().getDecorView(), TextView.class, R.id.dialog_title, R.id.dialog_content,
                R.id.dialog_confirm, R.id.dialog_cancel);

        RadioItemAdapter adapter = new RadioItemAdapter(activity);
        adapter.add(new CustomRadioItem("Any", "A"));
        // A null convertView makes the adapter produce a new row; the FrameLayout only serves as
        // the parent argument.
        View row = adapter.getView(0, null, new FrameLayout(activity));
        find(row, RadioButton.class, R.id.item_radio);
        find(row, ImageView.class, R.id.item_lock);
        assertEquals("Any", find(row, TextView.class, R.id.item_desc).getText().toString());
    }

    /**
     * Looks up each id under root and fails with the id's entry name, for example "item_desc",
     * when it is missing; type.cast throws ClassCastException if the view has another class.
     * Returns the view of the last id, or null when no ids are given.
     */
    private static <T extends View> T find(View root, Class<T> type, int... ids) {
        T view = null;
        for (int id : ids) {
            View found = root.findViewById(id);
            assertNotNull(root.getResources().getResourceEntryName(id), found);
            view = type.cast(found);
        }
        return view;
    }
}
