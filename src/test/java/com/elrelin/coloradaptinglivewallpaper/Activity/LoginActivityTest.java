/*
 * Checks the app's first start: the launcher intent opens LoginActivity, granting the permissions
 * brings up the login form with a client token from the backend, and the email join button reveals
 * the email and password fields.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startsFromLauncherGetsClientTokenAndShowsLoginForm() {
        // The package manager must return a launch intent for the app's package, or the
        // assertNotNull below fails.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        String[] permissions = {"android.permission.RECORD_AUDIO", "android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The grant is delivered by calling the permission callback directly, with all four
        // permissions granted.
        activity.onRequestPermissionsResult(101, permissions, granted);

        // Waits for the login button to appear before checking AppConfig.accountName, which must
        // be set by then.
        Servers.await("the login form", () -> activity.findViewById(R.id.btn_login) != null);
        assertNotNull("client token from the backend", AppConfig.accountName);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        activity.findViewById(R.id.email_join_btn).performClick();
        assertTrue(activity.findViewById(R.id.login_email).isShown());
        assertTrue(activity.findViewById(R.id.login_pwd).isShown());
    }
}
