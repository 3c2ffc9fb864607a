/*
 * Runs a combined login and sign-up screen whose switch toggles between the two layouts, sending
 * form input to the server through ApiClient and storing the reply in AppDatabase, shared
 * preferences and AppConfig static fields. The static methods take the fragment as an argument and
 * rely on the views and savedEmail that onCreateView sets up, so they can only be called after the
 * view exists. Progress and the next step are reported to the host through LoginListener:
 * onModeChanged(true) after sign-up or a profile image upload, onModeChanged(false) after a normal
 * login. A main-looper handler turns code 100 messages into toasts and code 101 messages into a
 * profile image upload, and dialogs from login replies are posted through it so onDestroy can drop
 * them.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseFragment;
import com.elrelin.coloradaptinglivewallpaper.Model.DeviceInfo;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.dialog.BirthYearDialog;
import com.elrelin.coloradaptinglivewallpaper.dialog.ConfirmDialog;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

public class LoginFragment extends BaseFragment {
    /**
     * Set by the host; every use below checks it for null, so the fragment works without one but
     * then never shows or hides progress.
     */
    public LoginListener listener;
    public TextView birthView;
    EditText emailField;
    /**
     * Bound to the main looper, so every message and posted Runnable runs on the UI thread.
     * Messages whose what is neither 100 nor 101 are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 100:
                    // message.obj must be non-null here, since toString() is called on it
                    // directly.
                    Toast.makeText(LoginFragment.this.getActivity(), message.obj.toString(), Toast.LENGTH_SHORT).show();
                    return;
                case 101:
                {
                    // A null payload ends handling at once, with no upload and no listener
                    // callback.
                    byte[] imageData = (byte[]) message.obj;
                    if (imageData == null)
                        return;

                    // mkdirs also creates any missing parent directories of the content directory.
                    if (!new File(AppConfig.contentDirectory).exists())
                        new File(AppConfig.contentDirectory).mkdirs();

                    // A fixed name inside the AppConfig.contentDirectory directory. Any leftover file is
                    // deleted first so the new bytes are not mixed with old content.
                    final File imageFile = new File(new File(AppConfig.contentDirectory), "tempFile");
                    if (imageFile.exists())
                        imageFile.delete();

                    // A failure on this first write is only logged; processing still goes on to
                    // the upload step.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                        fileOutputStream.write(imageData);
                        fileOutputStream.flush();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    RequestParams params = new RequestParams();
                    try {
                        // Opening a new FileOutputStream truncates the file, so it ends up holding
                        // imageData exactly once; an exception here goes to the catch at the
                        // bottom, which deletes the file and releases the listener.
                        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(imageFile))) {
                            bufferedOutputStream.write(imageData);
                            bufferedOutputStream.flush();
                        }
                        long length = imageFile.length();
                        new StringBuilder().append("file size : ").append(length).append(" , ").append(length / 1024L).append(" KB");
                        DebugLog.info();
                        // The file is attached under the part name "profileImage" with content
                        // type image/jpeg.
                        params.put("profileImage", imageFile, "image/jpeg");

                        // Forces the request to be sent as a multipart entity so the file part is
                        // uploaded as such.
                        params.setForceMultipartEntityContentType(true);

                        try {
                            if (LoginFragment.this.getContext() != null) {
                                // The login type and AutoLogin flag are stored before the upload
                                // starts, so they hold whether the upload succeeds or fails; they
                                // are skipped only when the fragment has no context.
                                AppUtils.putSharedString(LoginFragment.this.getContext().getString(R.string.pref_login_type), "TYPE_FACEBOOK");
                                AppUtils.putSharedBoolean("AutoLogin", Boolean.valueOf(true));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ApiClient.getInstance();
                        ApiClient.updateProfile(params, new ResponseHandler(LoginFragment.this.getContext()) {
                            @Override
                            public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // On success the temp file is deleted and the host is moved on
                                // with onModeChanged(true); if that throws, a retry toast is
                                // shown, but only while the fragment is still added, since
                                // getActivity() is needed.
                                DebugLog.info();
                                try {
                                    if (LoginFragment.this.listener != null)
                                        LoginFragment.this.listener.hideProgress();
                                    imageFile.delete();
                                    if (LoginFragment.this.listener != null)
                                        LoginFragment.this.listener.onModeChanged(true);
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (LoginFragment.this.isAdded())
                                        AppUtils.showToastFromResource(LoginFragment.this.getActivity(), R.string.LN_RETRY);
                                }

                            }

                            @Override
                            public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Failure ends the same way as success, hiding progress, deleting
                                // the temp file and calling onModeChanged(true), so a failed
                                // upload does not block the flow.
                                super.onFailure(statusCode, headers, responseBody, error);
                                DebugLog.info();
                                if (LoginFragment.this.listener != null)
                                    LoginFragment.this.listener.hideProgress();
                                imageFile.delete();
                                if (LoginFragment.this.listener != null)
                                    LoginFragment.this.listener.onModeChanged(true);
                            }
                        });
                    } catch (Exception e2) {
                        // Handled like a failed upload, so the user is not left waiting.
                        e2.printStackTrace();
                        imageFile.delete();
                        if (LoginFragment.this.listener != null) {
                            LoginFragment.this.listener.hideProgress();
                            LoginFragment.this.listener.onModeChanged(true);
                        }
                    }
                    return;
                }
                default:
                    return;
            }
        }
    };
    InputMethodManager inputMethodManager;
    private RelativeLayout mainBoxLayout;
    private String savedEmail;
    private EditText passwordField;
    String reportCode = null;
    private View rootView;
    String userCallNumber;
    /**
     * Checks run in order and stop at the first problem: blank email gives an email toast, empty
     * password returns false with no toast, a length outside 4 to 12 inclusive gives a length
     * toast. For example a 3-character password gives the length toast and a 12-character one
     * passes. With signUp false, birthYear and genderCode are never looked at.
     */
    private boolean validateInput(boolean signUp, String email, String password, String birthYear, String genderCode)
    {
        if ((email == null) || (email.trim().equals("")))
        {
            Toast.makeText(getContext(), getString(R.string.LN_LOGIN_INPUT_EMAIL), Toast.LENGTH_SHORT).show();
        }
        else
        {
            if ((password == null) || (password.equals("")))
                return false;
            if ((password.length() <= 12) && (password.length() >= 4))
            {
                // Only in sign-up mode: a blank birth year gives the birth-year toast, while a
                // blank gender code returns false with no toast.
                if ((!signUp) || ((birthYear != null) && (!birthYear.trim().equals("")))) {
                    return (!signUp) || ((genderCode != null) && (!genderCode.trim().equals("")));
                }

                Toast.makeText(getContext(), getString(R.string.LN_LOGIN_BIRTH_NO_YEAR), Toast.LENGTH_SHORT).show();
            }

            else

            {

                Toast.makeText(getContext(), getString(R.string.LN_LOGIN_PASSWORD_DEGIT), Toast.LENGTH_SHORT).show();
            }
        }


        return false;
    }


    /**
     * Validates the form, sends email, password, app type and IMEI to checkAuth, and on success
     * stores the user and chooses between a blocking dialog and entering the app. On failed
     * validation no request is sent.
     */
    public static void login(final LoginFragment fragment)
    {
        String email = fragment.emailField.getText().toString();
        String password = fragment.passwordField.getText().toString();
        if (fragment.validateInput(false, email, password, null, null))
        {
            // Logging in with an email different from the one saved when the view was created
            // wipes every database table and the preferences before the request is sent.
            if ((fragment.savedEmail != null) && (!fragment.savedEmail.equals(email)))
            {
                AppDatabase.getInstance().clearAllTables();
                AppUtils.clearPrefs();
            }

            if (fragment.listener != null)
                fragment.listener.showProgress();
            RequestParams params = new RequestParams();
            params.add("email", email);
            params.add("password", password);
            params.put("appType", "ARGO");
            params.add("imei", DeviceInfo.getInstance().getImei());
            ApiClient.getInstance();
            ApiClient.checkAuth(params, new ResponseHandler(fragment.getContext()) {

                @Override
                public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    String str = new String(responseBody);
                    new StringBuilder().append("CALL : ").append(str);
                    DebugLog.debug();
                    try
                    {
                        // The reply body is read twice: once into UserInfo for the database row
                        // and profile fields, then again as a raw JSONObject below.
                        final UserInfo userInfo = AppUtils.fromJson(str, UserInfo.class);
                        String callNumber = userInfo.getUserCallNumber();
                        // -25535: user not stored yet, 25535: user already stored
                        int tableState = AppDatabase.getInstance().checkUserInTable("UserTable", callNumber);
                        // Any other state returned by checkUserInTable leaves the table untouched.
                        if (tableState == -25535) {
                            AppDatabase.getInstance().insertUser(userInfo);
                        } else if (tableState == 25535) {
                            AppDatabase.getInstance().updateUser(callNumber, userInfo);
                        }
                        // getString and getBoolean throw if "email" or "accountPause" is missing;
                        // that reaches the catch below and shows a retry toast, even though the
                        // user table was already updated above.
                        JSONObject jsonObject = new JSONObject(str);
                        String email = jsonObject.getString("email");
                        boolean accountPause = jsonObject.getBoolean("accountPause");
                        if (!jsonObject.isNull("reportCode")) {
                            fragment.reportCode = jsonObject.getString("reportCode");
                        }

                        // These keys are written before the status check, so a blocked or paused
                        // account still leaves its email, call number and AutoLogin flag stored.
                        AppUtils.putSharedString("loginEmail", email);
                        AppUtils.putSharedString("myUserCallNumber", callNumber);
                        AppUtils.putSharedString("birthYear", userInfo.getBirthYear());
                        AppUtils.putSharedString("genderCode", userInfo.getGenderCode());
                        AppUtils.putSharedString("countryCode", userInfo.getCountryCode());
                        AppUtils.putSharedBoolean("AutoLogin", Boolean.valueOf(true));

                        // AppConfig.userName holds the call number, not a display name.
                        AppConfig.userName = callNumber;
                        AppUtils.putSharedString(fragment.getActivity().getString(R.string.pref_login_type), "TYPE_NORMAL");
                        AppConfig.genderCode = userInfo.getGenderCode();

                        // Any status other than exactly "USE" blocks entry; a null status throws
                        // here and is handled by the catch as a retry toast.
                        if (!userInfo.getUserStatus().equals("USE")) {
                            // Built inside a Runnable on the main handler so the dialog is created
                            // on the UI thread and is dropped if onDestroy runs first.
                            fragment.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (fragment.listener != null) {
                                        fragment.listener.hideProgress();
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                                    // The dialog cannot be cancelled and its only button calls
                                    // finishAffinity, so the user can only close the app's task
                                    // from here.
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(fragment.getActivity().getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which) {
                                            fragment.getActivity().finishAffinity();
                                        }
                                    });

                                    try {
                                        // For a status other than "LEAVE" or "SUSPEND" no message
                                        // is set and the dialog shows only the button.
                                        if (userInfo.getUserStatus().equals("LEAVE")) {
                                            String message = fragment.getActivity().getString(R.string.LN_FRIEND_LEAVE_USER);
                                            builder.setMessage(message);
                                        } else if (userInfo.getUserStatus().equals("SUSPEND")) {

                                            String message = fragment.getActivity().getString(R.string.LN_FRIEND_STOP_USER);
                                            builder.setMessage(message);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    builder.create().show();
                                }
                            });
                        } else {
                            // Reached only for status "USE": a paused account gets the same
                            // non-cancellable dialog, with the pause end time and report reason
                            // added.
                            if (accountPause) {
                                fragment.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fragment.listener != null) {
                                            fragment.listener.hideProgress();
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(fragment.getActivity().getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
                                            public final void onClick(DialogInterface dialog, int which) {
                                                fragment.getActivity().finishAffinity();
                                            }
                                        });

                                        // Stays a single space when reportCode is null.
                                        String reportReason = " ";
                                        if (fragment.reportCode != null) {
                                            // "IMPROPER_PHOTO" gets the photo message; every other
                                            // non-null code, known or not, gets the video message.
                                            switch (fragment.reportCode) {
                                                case "IMPROPER_PHOTO":
                                                    reportReason = fragment.getString(R.string.LN_MSG_IMPROPER_PHOTO);
                                                    break;
                                                case "IMPROPER_VIDEO":
                                                default:
                                                    reportReason = fragment.getString(R.string.LN_MSG_IMPROPER_VIDEO);
                                                    break;
                                            }
                                        }

                                        try {
                                            String accountPauseStopDate = userInfo.getAccountPauseStopDateGMT();
                                            // The GMT string gets "+0000" appended so the Z
                                            // pattern reads it as UTC, and it is then printed in
                                            // the user's own time zone; for example 15:00 in UTC
                                            // shows as 17:00 for a zone at UTC+2.
                                            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").parse(accountPauseStopDate + "+0000");
                                            SimpleDateFormat dateFormatTodayStartTimeZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            dateFormatTodayStartTimeZone.setTimeZone(TimeZone.getTimeZone(userInfo.getTimezone()));
                                            accountPauseStopDate = fragment.getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ___ ~ " + dateFormatTodayStartTimeZone.format(date) + " )" + "\n\n : " + reportReason;
                                            builder.setMessage(accountPauseStopDate);
                                        } catch (Exception e) {
                                            // If parsing fails, or the time zone or stop time is
                                            // missing, the raw GMT string is shown instead.
                                            String message = fragment.getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ___ ~ " + userInfo.getAccountPauseStopDateGMT() + " )" + "\n\n : " + reportReason;
                                            builder.setMessage(message);
                                        }
                                        builder.create().show();
                                    }
                                });
                            } else {
                                // A normal login goes straight to onModeChanged(false); progress
                                // is not hidden here, unlike on the dialog paths.
                                if (fragment.listener != null)
                                    fragment.listener.onModeChanged(false);
                            }
                        }
                    } catch (Exception e) {
                        new StringBuilder().append("CALL CATCH : ").append(e.toString());
                        DebugLog.debug();
                        e.printStackTrace();
                        AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_RETRY));
                    }


                }

                @Override
                public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    super.onFailure(statusCode, headers, responseBody, error);

                    // 404 means wrong login details, 403 a stopped account and 500 a server error;
                    // any other status code shows no toast, but progress is hidden in every case.
                    switch (statusCode)
                    {

                        case 404:
                            AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_LOGIN_INFO_CORRECT));
                            break;
                        case 403:
                            AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_FRIEND_STOP_USER));
                            break;
                        case 500:
                            AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_RETRY));
                            break;
                        default:
                            break;
                    }

                    if (fragment.listener != null)
                        fragment.listener.hideProgress();
                }
            });
            return;
        }

        // Reached only when validation fails, so this toast comes in addition to any toast
        // validateInput already showed.
        AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_LOGIN_INFO_CORRECT);
    }


    /**
     * Collects the sign-up form, validates it plus the email format, and registers the user with
     * language, country and the device's current time zone ID.
     */
    public static void signUp(final LoginFragment fragment)
    {
        String email = fragment.emailField.getText().toString();
        String password = fragment.passwordField.getText().toString();
        String birthYear = fragment.birthView.getText().toString();
        int checkedId = ((RadioGroup) fragment.rootView.findViewById(R.id.join_gender_view)).getCheckedRadioButtonId();
        String genderCode;
        // Any state other than the male button checked, including no selection at all, gives "F",
        // so genderCode is never blank and validateInput's gender check always passes here.
        if (checkedId == R.id.radio_gender_male)
            genderCode = "M";
        else
            genderCode = "F";

        // The regex needs a local part of letters, digits, underscore, hyphen or dot, an @, a
        // domain, and a final dot followed by letters only; an address with no dot after the @
        // fails and gets only the generic toast at the end.
        if (fragment.validateInput(true, email, password, birthYear, genderCode)
                && (email != null && Pattern.compile("^[_a-zA-Z0-9-.]+@[.a-zA-Z0-9-]+\\.[a-zA-Z]+$").matcher(email).matches()))
        {
            // As in login, a different email from the saved one clears every table and the
            // preferences before the request.
            if ((fragment.savedEmail != null) && (!fragment.savedEmail.equals(email)))
            {
                AppDatabase.getInstance().clearAllTables();
                AppUtils.clearPrefs();
            }
            if (fragment.listener != null)
                fragment.listener.showProgress();
            RequestParams params = new RequestParams();
            params.add("email", email);
            params.add("password", password);
            params.add("birthYear", birthYear);
            params.add("genderCode", genderCode);
            params.add("languageCode", AppConfig.languageCode);
            params.add("countryCode", AppConfig.countryCode);
            params.add("timezone", TimeZone.getDefault().getID());
            params.put("appType", "ARGO");
            params.add("imei", DeviceInfo.getInstance().getImei());
            ApiClient.getInstance();
            ApiClient.registerUser(params, new ResponseHandler(fragment.getContext()) {
                @Override
                public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    String str = new String(responseBody);
                    new StringBuilder().append("CALL : ").append(str);
                    DebugLog.debug();
                    try
                    {
                        JSONObject jsonObject = new JSONObject(str);
                        UserInfo userInfo = AppUtils.fromJson(jsonObject, UserInfo.class);

                        // insertUser is called directly with no existing-row check, unlike the
                        // login path.
                        AppDatabase.getInstance().insertUser(userInfo);
                        // The call number is kept on the fragment as well as in AppConfig and the
                        // preferences.
                        fragment.userCallNumber = userInfo.getUserCallNumber();
                        AppConfig.userName = fragment.userCallNumber;
                        AppConfig.genderCode = userInfo.getGenderCode();

                        AppUtils.putSharedString("loginEmail", jsonObject.getString("email"));
                        AppUtils.putSharedString("myUserCallNumber", fragment.userCallNumber);
                        AppUtils.putSharedString(fragment.getActivity().getString(R.string.pref_login_type), "TYPE_NORMAL");
                        AppUtils.putSharedBoolean("AutoLogin", Boolean.valueOf(true));
                        if (fragment.listener != null) {
                            fragment.listener.onModeChanged(true);
                        }
                    }
                    catch (Exception e)
                    {
                        new StringBuilder().append("CALL CATCH : ").append(e.toString());
                        DebugLog.debug();
                        e.printStackTrace();
                        AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_RETRY));
                    }

                }

                @Override
                public final void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error)
                {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // Failure handling is posted to the main handler, so the toasts and
                    // hideProgress run on the UI thread and are dropped if the fragment has been
                    // destroyed.
                    fragment.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // 400 means an email problem, 409 that the account already exists;
                            // status codes not listed show no toast, but progress is still hidden.
                            switch (statusCode) {
                                case 400:
                                    AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_LOGIN_EMAIL_CORRECT));
                                    break;
                                case 403:
                                    AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_FRIEND_STOP_USER));
                                    break;
                                case 409:
                                    AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_LOGIN_INFO_EXIST));
                                    break;
                                case 500:
                                    AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_RETRY));
                                    break;
                            }
                            if (fragment.listener != null)
                                fragment.listener.hideProgress();
                        }
                    });
                }
            });
            return;
        }

        AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_LOGIN_INFO_CORRECT);
    }

    /**
     * The dialog's listener is given the fragment so the chosen year can reach it.
     */
    public static void showBirthYearDialog(LoginFragment fragment) {
        BirthYearDialog birthYearDialog = new BirthYearDialog(fragment.getActivity());
        birthYearDialog.listener = new LoginBirthYearListener(fragment);
        birthYearDialog.show();
    }

    /**
     * Only a null savedEmail selects sign-up mode here; a blank or "null" string still selects
     * login mode, unlike the check in onCreateView.
     */
    public static void restoreSwitchState(LoginFragment fragment)
    {
        // The main box is made visible before its mode is set.
        fragment.rootView.findViewById(R.id.main_box_layout).setVisibility(View.VISIBLE);

        if (fragment.savedEmail == null) {
            fragment.setLoginMode(false);
            ((Switch)fragment.rootView.findViewById(R.id.sign_switch)).setChecked(false);
            return;
        }

        fragment.setLoginMode(true);
        ((Switch)fragment.rootView.findViewById(R.id.sign_switch)).setChecked(true);

    }

    // 임시비밀번호 날리기.
    public static void findPassword(final LoginFragment fragment) {

        // The confirm dialog is always shown; whether a request is sent depends only on the email
        // being non-blank and containing "@".
        String email = fragment.emailField.getText().toString();
        final ConfirmDialog dialog = new ConfirmDialog(fragment.getActivity());
        String title = fragment.getActivity().getString(R.string.LN_LOGIN_FIND_PASSWORD);
        dialog.setTitle(title);
        if (!email.trim().equals("") && email.contains("@")) {

            // The message is set and the dialog shown at once, before the server replies, so it
            // does not reflect the result.
            String message = fragment.getActivity().getString(R.string.LN_LOGIN_SEND_EMAIL);
            dialog.setContent(message);

            RequestParams params = new RequestParams();
            params.add("email",email);
            params.put("appType","ARGO");

            ApiClient.getInstance();
            ApiClient.forgotPassword(params, new ResponseHandler(fragment.getContext()) {

                // Success needs no action because the dialog already told the user an email was
                // sent.
                @Override
                public final void onSuccess(int statusCode, Header[] headers, byte[] data) {

                }
                @Override
                public final void onFailure(int status, Header[] headers, byte[] data, Throwable t) {
                    super.onFailure(status, headers, data, t);

                    // Same status mapping as login: 404, 403 and 500 each give a toast, and other
                    // codes give none.
                    switch (status) {
                        case 404:
                            AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_LOGIN_INFO_CORRECT));
                            break;
                        case 403:
                            AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_FRIEND_STOP_USER));
                            break;
                        case 500:
                            AppUtils.showToast(fragment.getContext(), fragment.getString(R.string.LN_RETRY));
                            break;
                        default:
                            break;
                    }
                }
            });

        } else {
            String message = fragment.getActivity().getString(R.string.LN_LOGIN_INPUT_EMAIL);
            dialog.setContent(message);
        }

        dialog.setConfirmText("Confirm");
        dialog.show();

    }

    public static void openWebPage(LoginFragment fragment)
    {
        // Opens AppConfig.privacyPolicyUrl in whatever activity handles ACTION_VIEW; startActivity
        // requires the fragment to be attached.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyPolicyUrl));
        fragment.startActivity(intent);
    }

    /**
     * Swaps the box between login and sign-up layouts and sets its height in pixels from a dp
     * size, 229 for login and 300 for sign-up; at density 2.0 that gives 458 and 600 pixels. Needs
     * rootView and mainBoxLayout, so it can only run after onCreateView.
     */
    public final void setLoginMode(boolean loginMode)
    {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int loginHeight = (int)(displayMetrics.density * 229.0F);
        int signUpHeight = (int)(displayMetrics.density * 300.0F);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.mainBoxLayout.getLayoutParams();
        // Login mode shows the find-password link and login button and hides birth year, gender
        // and sign-up button; sign-up mode does the reverse.
        if (loginMode) {
            rootView.findViewById(R.id.find_pwd).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.join_birth_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.join_gender_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_sign_up).setVisibility(View.GONE);
            layoutParams.height = loginHeight;
        } else {

            rootView.findViewById(R.id.find_pwd).setVisibility(View.GONE);
            rootView.findViewById(R.id.join_birth_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.join_gender_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_login).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_sign_up).setVisibility(View.VISIBLE);
            layoutParams.height = signUpHeight;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a recreated view reuses the same tree and listeners, and
        // the saved-email check runs only the first time.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_login, container, false);
            this.inputMethodManager = ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            ((RelativeLayout)this.rootView.findViewById(R.id.layout_fragment_login)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent event) {
                    // Touching the background hides the keyboard; returning false leaves the touch
                    // free for other handlers.
                    LoginFragment.this.inputMethodManager.hideSoftInputFromWindow(LoginFragment.this.emailField.getWindowToken(), 0);
                    return false;
                }
            });
            this.mainBoxLayout = ((RelativeLayout)this.rootView.findViewById(R.id.main_box_layout));
            this.birthView = ((TextView)this.rootView.findViewById(R.id.join_birth));
            this.emailField = ((EditText)this.rootView.findViewById(R.id.login_email));
            this.passwordField = ((EditText)this.rootView.findViewById(R.id.login_pwd));

            Switch signSwitch = (Switch)this.rootView.findViewById(R.id.sign_switch);
            // Read once here and kept as savedEmail, which login and signUp compare against the
            // typed email.
            this.savedEmail = AppUtils.getSharedPrefString("loginEmail");
            new StringBuilder().append("email : ").append(this.savedEmail);
            DebugLog.debug();
            // A stored value that is null, blank or the literal string "null" counts as no saved
            // email; then setLoginMode is not called and the layout stays as inflated.
            if ((this.savedEmail != null) && (!savedEmail.trim().equals("")) && (!this.savedEmail.equals("null"))) {
                emailField.setText(this.savedEmail);
                setLoginMode(true);
                ((Switch)rootView.findViewById(R.id.sign_switch)).setChecked(true);

            }

            // Each of these listeners is built with this fragment so it can call the static
            // methods above.
            signSwitch.setOnCheckedChangeListener(new LoginCheckedListener(this));
            this.rootView.findViewById(R.id.btn_login).setOnClickListener(new LoginClickListener(this));
            this.rootView.findViewById(R.id.btn_sign_up).setOnClickListener(new LoginSignUpClickListener(this));
            int lineColor = Color.parseColor("#32d5c1");
            // SRC_IN tints the field backgrounds with this colour while keeping their shape.
            this.emailField.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_IN);
            this.passwordField.getBackground().setColorFilter(lineColor, PorterDuff.Mode.SRC_IN);
            this.rootView.findViewById(R.id.join_birth).setOnClickListener(new LoginBirthYearClickListener(this));
            this.rootView.findViewById(R.id.email_join_btn).setOnClickListener(new LoginEmailJoinClickListener(this));
            this.rootView.findViewById(R.id.find_pwd).setOnClickListener(new LoginFindPasswordClickListener(this));
            this.rootView.findViewById(R.id.policy_text).setOnClickListener(new LoginPolicyClickListener(this));

        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message and Runnable, so a queued dialog or upload
        // does not run after the fragment is gone.
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Host callbacks: showProgress is called before login and sign-up requests, hideProgress when
     * they end, and onModeChanged with true after sign-up or image upload, false after a plain
     * login.
     */
    public static abstract interface LoginListener {

        public abstract void hideProgress();

        public abstract void onModeChanged(boolean arg);

        public abstract void showProgress();
    }
}
