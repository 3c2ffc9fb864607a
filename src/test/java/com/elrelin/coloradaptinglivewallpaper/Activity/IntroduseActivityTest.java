/*
 * Takes a newly signed-up account through the About page, its licence and privacy links and
 * leaving the membership, then shows that the account can no longer log in. Each screen is built
 * from the intent the previous one started, found with next(), and Servers.await waits until each
 * condition holds. The steps depend on each other: leaving must finish before the login form is
 * built, and the final dialog must be a different one from the leave confirmation.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings → contact: the About page, its licence and privacy pages, and leaving the membership. */
@RunWith(RobolectricTestRunner.class)
public class IntroduseActivityTest {

    @Test
    public void aboutPagesAndLeavingReturnToLoginWhereTheAccountIsClosed() {
        MainActivity main = Users.signUpToMain(Users.newEmail("leave"), "secret1").get();
        main.findViewById(R.id.main_tab_setting).performClick();
        Servers.await("the settings page", () -> main.findViewById(R.id.setting_menu_contact) != null);
        main.findViewById(R.id.setting_menu_contact).performClick();
        IntroduseActivity about = Robolectric.buildActivity(IntroduseActivity.class,
                next(main, IntroduseActivity.class.getName())).setup().get();
        // The version text on the page must read exactly 1.0.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.introduce_version)).getText().toString());

        about.findViewById(R.id.introduce_menu_lisence).performClick();
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class,
                next(about, LicenseActivity.class.getName())).setup().get();
        // The licence page's web view is expected to load AppConfig.privacyPolicyUrl.
        assertEquals(AppConfig.privacyPolicyUrl,
                shadowOf((WebView) licence.findViewById(R.id.license_web_view)).getLastLoadedUrl());
        about.findViewById(R.id.introduce_menu_privacy_policy).performClick();
        // The privacy item opens the URL through an ACTION_VIEW intent and not through the licence
        // page.
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConfig.privacyPolicyUrl, browser.getDataString());

        about.findViewById(R.id.introduce_menu_backout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog starts the leave; the test then waits for the main activity to
        // finish and checks that auto-login was turned off.
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Servers.await("the way back to login", () -> main.isFinishing());
        assertFalse(AppUtils.getSharedPrefBoolean("AutoLogin"));

        // The next start shows the login form (no auto-login); the left account is refused.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                next(main, LoginActivity.class.getName())).setup().get();
        // Grants all four permissions by calling the result callback directly, with the same
        // request code and list as LoginActivityTest.
        int g = PackageManager.PERMISSION_GRANTED;
        login.onRequestPermissionsResult(101, new String[] {"android.permission.RECORD_AUDIO",
                "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE"}, new int[] {g, g, g, g});
        Servers.await("the login form", () -> login.findViewById(R.id.btn_login) != null);
        ((EditText) login.findViewById(R.id.login_pwd)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // The comparison with confirm keeps the old leave dialog from being taken for the login
        // reply.
        Servers.await("the blocking dialog", () -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The refusal must show the LN_FRIEND_LEAVE_USER string as its message.
        assertEquals(login.getString(R.string.LN_FRIEND_LEAVE_USER), message.getText().toString());
    }

    /**
     * Drains started intents until one names className and returns it, or returns null when none
     * are left; intents for other classes are consumed and lost.
     */
    private static Intent nextOrNull(Activity activity, String className) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null
                || !className.equals(intent.getComponent().getClassName()))) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    private static Intent next(Activity activity, String className) {
        Intent[] found = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        Servers.await(className + " to start", () -> (found[0] = nextOrNull(activity, className)) != null);
        return found[0];
    }
}
