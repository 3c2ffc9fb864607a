/*
 * Tests ChangeNameDialogActivity's name field: it starts with the current user's name, shows a
 * count out of 20, clears with a button that then hides, and refuses a blank name.
 * AppConfig.currentUser is set directly, and the main looper is idled after each change so posted
 * updates take effect.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeNameDialogActivityTest {

    @Test
    public void countsClearsAndSendsNoBlankName() {
        AppConfig.currentUser = new UserInfo();
        AppConfig.currentUser.setUserName("Alice");
        ChangeNameDialogActivity change = Robolectric.buildActivity(ChangeNameDialogActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = change.findViewById(R.id.edit_name);
        TextView count = change.findViewById(R.id.text_count_view);
        assertEquals("Alice", name.getText().toString());
        // Alice has 5 characters, so the count reads 5/20.
        assertEquals("5/20", count.getText().toString());

        change.findViewById(R.id.clear_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", name.getText().toString());
        assertEquals("0/20", count.getText().toString());
        assertEquals(View.GONE, change.findViewById(R.id.clear_text).getVisibility());

        // 25 letters are typed but the count reads 20/20, so the field holds at most 20.
        name.setText("abcdefghijklmnopqrstuvwxy");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20/20", count.getText().toString());

        // Spaces alone count as blank: confirm leaves the activity open and the user's name
        // unchanged.
        name.setText("   ");
        change.findViewById(R.id.change_name_title_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a blank name is not sent", change.isFinishing());
        assertEquals("Alice", AppConfig.currentUser.getUserName());

        // A new activity opened with an empty name starts with the clear button hidden.
        AppConfig.currentUser.setUserName("");
        ChangeNameDialogActivity empty = Robolectric.buildActivity(ChangeNameDialogActivity.class).setup().get();
        assertEquals(View.GONE, empty.findViewById(R.id.clear_text).getVisibility());
    }
}
