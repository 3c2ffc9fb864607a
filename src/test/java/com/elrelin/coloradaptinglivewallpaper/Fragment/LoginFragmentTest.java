/*
 * Drives LoginActivity against live servers through its forms for joining and logging in. Accounts
 * are made with ApiClient.registerUser using the same fields as the form. Each test then fills in
 * fields, clicks, and waits with Servers.await for toasts, dialogs or the next started activity. A
 * successful entry is judged by awaitMain, which pops started intents until it finds
 * MainActivity's, and by assertSynced. Checking sign_switch selects login mode, in which the
 * sign-up button is gone.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Activity.LoginActivity;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.dialog.BirthYearDialog;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;

/** The login form's jobs: sign up, log in, blocked accounts, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void signUpWithBirthYearDialogShowsTheGuideThenMain() {
        LoginActivity login = Users.startLogin();
        ((EditText) login.findViewById(R.id.login_email)).setText(Users.newEmail("join"));
        ((EditText) login.findViewById(R.id.login_pwd)).setText("secret1");
        login.findViewById(R.id.join_birth).performClick();
        BirthYearDialog years = (BirthYearDialog) ShadowDialog.getLatestDialog();
        ListView list = years.findViewById(R.id.year_list);
        // Position 11 of the year list must give the current year minus 25; a current year of Y
        // shows Y - 25.
        list.performItemClick(null, 11, 11);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 25);
        assertEquals(year, ((TextView) login.findViewById(R.id.join_birth)).getText().toString());
        ((RadioButton) login.findViewById(R.id.radio_gender_male)).setChecked(true);
        // A valid sign-up leads to the guide pages.
        login.findViewById(R.id.btn_sign_up).performClick();

        ViewPager guide = login.findViewById(R.id.login_guide);
        Servers.await("the guide pages", () -> guide.getVisibility() == View.VISIBLE);
        // page finds each guide page by its text among the pager's children rather than by index.
        page(login, guide, R.string.LN_GUIDE_STEP1).findViewById(R.id.navigator_right_arrow).performClick();
        Servers.await("page 2", () -> guide.getCurrentItem() == 1);
        page(login, guide, R.string.LN_GUIDE_STEP2).findViewById(R.id.navigator_right_arrow).performClick();
        Servers.await("page 3", () -> guide.getCurrentItem() == 2);
        // The start text on the third page ends the guide.
        page(login, guide, R.string.LN_GUIDE_STEP3).findViewById(R.id.start_argo_text).performClick();
        awaitMain(login);
        assertSynced();
    }

    @Test
    public void signUpChecksShowTheirMessages() {
        LoginActivity login = Users.startLogin();
        // Each check gets its own message: a bad address, a three-character password, then an
        // empty birth year. The toasts are reset between checks, so each message is seen alone.
        Users.fillSignUp(login, "no-address", "secret1", "1990");
        assertTrue(ShadowToast.showedToast(login.getString(R.string.LN_LOGIN_INFO_CORRECT)));
        ShadowToast.reset();
        Users.fillSignUp(login, Users.newEmail("short"), "abc", "1990");
        assertTrue(ShadowToast.showedToast(login.getString(R.string.LN_LOGIN_PASSWORD_DEGIT)));
        ShadowToast.reset();
        Users.fillSignUp(login, Users.newEmail("nobirth"), "secret1", "");
        assertTrue(ShadowToast.showedToast(login.getString(R.string.LN_LOGIN_BIRTH_NO_YEAR)));

        String taken = Users.newEmail("taken");
        // The account exists before the form is sent, so the server must refuse the sign-up and
        // the sign-up button must stay.
        register(login, taken);
        Users.fillSignUp(login, taken, "secret1", "1990");
        String exists = login.getString(R.string.LN_LOGIN_INFO_EXIST);
        Servers.await("the existing-account message", () -> ShadowToast.showedToast(exists));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_sign_up).getVisibility());
    }

    @Test
    public void loginWithPasswordSyncsAndOpensMainWithoutGuide() {
        LoginActivity login = Users.startLogin();
        String email = Users.newEmail("login");
        register(login, email);
        // register always uses secret1, so wrong12 is refused.
        loginMode(login, email, "wrong12");
        String wrong = login.getString(R.string.LN_LOGIN_INFO_CORRECT);
        Servers.await("the wrong-password message", () -> ShadowToast.showedToast(wrong));

        ((EditText) login.findViewById(R.id.login_pwd)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        awaitMain(login);
        // Unlike a sign-up, a login shows no guide.
        assertEquals(View.GONE, login.findViewById(R.id.login_guide).getVisibility());
        assertSynced();
    }

    @Test
    public void accountPausedByThreeReportsShowsBlockingDialog() {
        LoginActivity login = Users.startLogin();
        String email = Users.newEmail("paused");
        String target = register(login, email);
        for (int i = 0; i < 3; i++) {
            // Each report comes from a new reporter, made the current user through
            // AppConfig.userName, so three different accounts report the target.
            AppConfig.userName = register(login, Users.newEmail("reporter"));
            RequestParams params = new RequestParams();
            params.add("reportCode", "IMPROPER_PHOTO");
            boolean[] done = new boolean[1];
            ApiClient.sendReport(target, params, new ResponseHandler(login) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    done[0] = true;
                }
            }, null);
            Servers.await("the report", () -> done[0]);
        }
        // Cleared so the login that follows starts with no current user.
        AppConfig.userName = null;

        loginMode(login, email, "secret1");
        Servers.await("the blocking dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message must begin with the stopped-user text and end with the reason for
        // IMPROPER_PHOTO.
        assertTrue(message, message.startsWith(login.getString(R.string.LN_FRIEND_STOP_USER)));
        assertTrue(message, message.endsWith(login.getString(R.string.LN_MSG_IMPROPER_PHOTO)));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button must close the login screen.
        Servers.await("the login screen to close", login::isFinishing);
    }

    @Test
    public void forgotPasswordSendsRequestAndShowsMessage() {
        LoginActivity login = Users.startLogin();
        String email = Users.newEmail("forgot");
        register(login, email);
        ((Switch) login.findViewById(R.id.sign_switch)).setChecked(true);
        String sent = login.getString(R.string.LN_LOGIN_SEND_EMAIL);

        ((EditText) login.findViewById(R.id.login_email)).setText("x" + email);
        login.findViewById(R.id.find_pwd).performClick();
        // The sent dialog shows at once, before the server answers.
        assertEquals(sent, dialogContent());
        String unknown = login.getString(R.string.LN_LOGIN_INFO_CORRECT);
        Servers.await("the unknown-address answer", () -> ShadowToast.showedToast(unknown));

        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        login.findViewById(R.id.find_pwd).performClick();
        assertEquals(sent, dialogContent());
        // For a known address no toast may follow, so the test waits 1500 ms and then checks that
        // none came.
        long end = System.currentTimeMillis() + 1500;
        Servers.await("the answer", () -> System.currentTimeMillis() > end);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Creates an account on the backend the way the sign-up button does; returns its call number. */
    private static String register(Context context, String email) {
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", "secret1");
        params.add("birthYear", "1990");
        params.add("genderCode", "F");
        // An array, so the anonymous handler can write the result.
        String[] callNumber = new String[1];
        ApiClient.registerUser(params, new ResponseHandler(context) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    // The call number comes from the JSON body of the response; a parse error
                    // fails the test.
                    callNumber[0] = new JSONObject(new String(body)).getString("userCallNumber");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        Servers.await("the account", () -> callNumber[0] != null);
        return callNumber[0];
    }

    private static void loginMode(LoginActivity login, String email, String password) {
        ((Switch) login.findViewById(R.id.sign_switch)).setChecked(true);
        // Login mode must hide the sign-up button.
        assertEquals(View.GONE, login.findViewById(R.id.btn_sign_up).getVisibility());
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Every login sync step stored the date it fetched. */
    private static void assertSynced() {
        HashMap<String, String> dates = AppDatabase.getInstance().getSyncDates();
        for (AppDatabase.SyncType type : AppDatabase.SyncType.values()) {
            assertTrue(type + " in " + dates, dates.containsKey(type.name()));
        }
    }

    private static String dialogContent() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString();
    }

    private static View page(LoginActivity login, ViewPager guide, int text) {
        // Looks through the pager's children for the page whose guide_text matches; if none does,
        // the test fails.
        for (int i = 0; i < guide.getChildCount(); i++) {
            View page = guide.getChildAt(i);
            if (login.getString(text).contentEquals(((TextView) page.findViewById(R.id.guide_text)).getText())) {
                return page;
            }
        }
        throw new AssertionError("no guide page " + login.getString(text));
    }

    private static void awaitMain(LoginActivity login) {
        // Each getNextStartedActivity call pops one started intent. Intents without a component or
        // for another activity are skipped, so the wait ends once MainActivity's intent has come.
        Servers.await("MainActivity to start", () -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            while (next != null && (next.getComponent() == null
                    || !MainActivity.class.getName().equals(next.getComponent().getClassName()))) {
                next = shadowOf(login).getNextStartedActivity();
            }
            return next != null;
        });
        // LoginActivity must finish once MainActivity has been started.
        assertTrue(login.isFinishing());
    }
}
