/*
 * Checks that after AddUserDialogActivity shows one found user's photo, a second search for a user
 * without a photo, followed by adding that user, stores no photo for them. bob uploads a photo and
 * carol does not; search() types a call number and presses the search button.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddUserDialogActivityTest {

    @Test
    public void friendWithoutPhotoIsNotStoredWithThePhotoOfTheUserFoundBefore() throws Exception {
        Users.signUpToMain(Users.newEmail("ann"), "secret1");
        SecondUser bob = SecondUser.register("bob", "M", "en");
        bob.uploadPhoto(new byte[]{5, 6, 7});
        SecondUser carol = SecondUser.register("carol", "F", "en");
        AddUserDialogActivity add = Robolectric.buildActivity(AddUserDialogActivity.class).setup().get();
        search(add, bob.callNumber);
        // Waiting for bob's photo makes sure avatarBytes is filled before carol is searched.
        Servers.await("bob's photo", () -> add.avatarBytes != null);
        search(add, carol.callNumber);
        // Both carol being the found user and the add button being shown are needed before the
        // click.
        Servers.await("carol found", () -> add.friendUser.getUserCallNumber().equals(carol.callNumber)
                && add.findViewById(R.id.btn_add_user).isShown());
        add.findViewById(R.id.btn_add_user).performClick();
        Servers.await("carol added", () -> AppDatabase.getInstance().checkUserInTable("FriendTable", carol.callNumber) != -25535);
        // carol never uploaded a photo, so none may be stored for her.
        assertNull(AppDatabase.getInstance().getProfileImg(carol.callNumber));
    }

    private static void search(AddUserDialogActivity add, String number) {
        ((EditText) add.findViewById(R.id.search_id)).setText(number);
        add.findViewById(R.id.search_user_btn).performClick();
    }
}
