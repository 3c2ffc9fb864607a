/*
 * Drives the app through its real screens for tests. startLogin builds LoginActivity from the
 * launcher intent, grants permissions and presses the join button; fillSignUp fills and submits
 * the sign-up form; signUpToMain then walks the guide pager, picks the MainActivity intent out of
 * what the login screen started, and builds that activity. The other helpers set a Turkish default
 * locale for a block, edit a stored user's country, or wait for a Glide load. Every wait goes
 * through Servers.await, so each step relies on the main looper being idled.
 */
package com.elrelin.coloradaptinglivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.elrelin.coloradaptinglivewallpaper.Activity.LoginActivity;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;

import org.junit.function.ThrowingRunnable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test support: drives the program from its start (LoginActivity, as the launcher starts it)
 * against the local servers, the way a user does.
 */
public final class Users {

    /**
     * The counter keeps addresses unique even when the nanoTime remainder repeats within one run.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private Users() {
    }

    /** A new e-mail address on every call; its local part is the user's XMPP password. */
    public static String newEmail(String name) {
        return name + System.nanoTime() % 1000000 + SEQUENCE.incrementAndGet() + "@mail.example";
    }

    /** Builds LoginActivity from the launcher intent and grants the permissions it asks for. */
    public static LoginActivity startLogin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        String[] permissions = {"android.permission.RECORD_AUDIO", "android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(101, permissions, granted);
        Servers.await("the login form", () -> activity.findViewById(R.id.btn_login) != null);
        // startLogin returns after this press, and fillSignUp then writes into the sign-up fields,
        // so it has to run after startLogin.
        activity.findViewById(R.id.email_join_btn).performClick();
        return activity;
    }

    /** Fills the sign-up form of a started LoginActivity and presses the sign-up button. */
    public static void fillSignUp(LoginActivity activity, String email, String password, String birthYear) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_pwd)).setText(password);
        ((TextView) activity.findViewById(R.id.join_birth)).setText(birthYear);
        ((RadioButton) activity.findViewById(R.id.radio_gender_male)).setChecked(true);
        // The gender is always male, and nothing here waits for the answer; signUpToMain waits for
        // the guide pages instead.
        activity.findViewById(R.id.btn_sign_up).performClick();
    }

    /**
     * Signs a new user up through the login screen and follows the program into MainActivity
     * (login, device token, data sync). Returns the started MainActivity.
     */
    public static ActivityController<MainActivity> signUpToMain(String email, String password) {
        LoginActivity login = startLogin();
        fillSignUp(login, email, password, "1995");
        // A new user sees the three guide pages; the last one's start text opens MainActivity.
        ViewPager guide = login.findViewById(R.id.login_guide);
        // The guide pager becomes visible only after the sign-up answer has been handled, hence
        // the wait.
        Servers.await("the guide pages", () -> guide.getVisibility() == View.VISIBLE);
        // Index 2 is the third and last page; false switches without the scroll animation, so the
        // pager holds that page once the looper has run.
        guide.setCurrentItem(2, false);
        Servers.await("the last guide page", () -> guide.getCurrentItem() == 2);
        clickStart(guide);
        Intent[] next = new Intent[1];
        Servers.await("MainActivity to start", () -> {
            // getNextStartedActivity hands out started intents in order and drops them; the loop
            // skips intents with no component or another target, and if none is for MainActivity
            // yet, the next poll tries again.
            Intent intent = shadowOf(login).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null
                    || !MainActivity.class.getName().equals(intent.getComponent().getClassName()))) {
                intent = shadowOf(login).getNextStartedActivity();
            }
            next[0] = intent;
            return intent != null;
        });
        // setup() drives the new MainActivity to resumed; the controller is returned so callers
        // can go on with its lifecycle or call get().
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    /**
     * A ViewPager's children hold only the pages it has created, in no page order, which is why
     * page 2 is made current first; an AssertionError follows if no child shows a visible start
     * text.
     */
    private static void clickStart(ViewPager guide) {
        for (int i = 0; i < guide.getChildCount(); i++) {
            View start = guide.getChildAt(i).findViewById(R.id.start_argo_text);
            if (start != null && start.getVisibility() == View.VISIBLE) {
                start.performClick();
                return;
            }
        }
        throw new AssertionError("no start text on the guide pages");
    }

    /** Runs the steps under a Turkish default locale, where a lower-case i upper-cases to a dotted one. */
    public static void inTurkish(ThrowingRunnable steps) throws Throwable {
        // Under Turkish rules, "i".toUpperCase() gives a dotted capital I; the old default is
        // restored in finally even when the steps throw.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            steps.run();
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Stores a user's country code as a sync from the server would, e.g. "it". */
    public static void storeCountry(String callNumber, String countryCode) {
        // The whole stored record is read, changed and written back, so its other fields keep
        // their stored values.
        UserInfo user = AppDatabase.getInstance().getUser(callNumber);
        user.setCountryCode(countryCode);
        AppDatabase.getInstance().updateUser(callNumber, user);
    }

    /** Waits until a picture (a flag) is asked for: Glide keeps the load's request on the view. */
    public static void awaitGlideLoad(ImageView image) {
        // The condition only shows that a load was started for the view, not that it has finished.
        Servers.await("the picture's load", () -> image.getTag() instanceof Request);
    }
}
