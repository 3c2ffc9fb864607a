/*
 * Handles the server's reply to an automatic login. The JSON body is parsed once into a UserInfo
 * and once as a raw JSONObject. The parsed values then feed AppConfig globals, the cache, the
 * local UserTable and shared preferences. The user's status and the accountPause flag then choose
 * one of three endings: a blocked dialog, a paused dialog showing the stop date in the user's own
 * zone, or loginActivity.didLogin(). Both dialogs are built in runnables posted to the activity's
 * handler, and each first closes the activity's loading dialog. HTTP failures are mapped from
 * their status code to a toast.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Login response handler. It stores the user locally and in shared preferences, then either blocks
 * login with a dialog or continues the login.
 */
final class AutoLoginResponseHandler extends ResponseHandler
{
    /**
     * The activity whose handler, loadingDialog, reportCode and didLogin this handler drives;
     * BlockedAccountConfirmListener also reaches the activity through this field.
     */
    final LoginActivity loginActivity;

    /**
     * The context goes to the base ResponseHandler, while the activity is kept separately for all
     * UI work.
     */
    AutoLoginResponseHandler(LoginActivity activity, Context context)
    {
        super(context);
        loginActivity = activity;
    }

    @Override
    public final void onSuccess(int statusCode, Header headers[], byte responseBody[])
    {
        // The body is decoded with the platform default charset before the try, so a null body
        // throws out of onSuccess and the retry toast below is not shown.
        String response = new String(responseBody);
        (new StringBuilder("CALL : ")).append(response);
        DebugLog.log();
        try
        {
            // The same response string is parsed again as a JSONObject further down, for the
            // email, accountPause and reportCode keys read directly.
            final UserInfo userInfo = AppUtils.fromJson(response, UserInfo.class);
            String callNumber = userInfo.getUserCallNumber();
            // userName receives the call number and genderCode receives the gender code; later
            // readers of these fields get exactly these values.
            AppConfig.userName = callNumber;
            String userStatus = userInfo.getUserStatus();
            // The status is cached before any status check, so even a blocked status is stored
            // under myStatue.
            CacheManager.getInstance().put("myStatue", userStatus);
            AppConfig.genderCode = userInfo.getGenderCode();
            // 25535 means update and -25535 means insert; any other result writes nothing.
            int result = AppDatabase.getInstance().checkUserInTable("UserTable", callNumber);
            if (result == -25535)
            {
                AppDatabase.getInstance().insertUser(userInfo);
            } else
            if (result == 25535)
            {
                AppDatabase.getInstance().updateUser(callNumber, userInfo);
            }
            final JSONObject json = new JSONObject(response);
            // A missing email or accountPause key throws, so the catch below shows the retry
            // toast.
            String email = json.getString("email");
            boolean accountPause = json.getBoolean("accountPause");
            // If the reply has no reportCode or a null one, the field keeps its previous value.
            if (!json.isNull("reportCode"))
            {
                // Kept on the activity so the paused-account runnable, which runs later on the
                // handler, can read it when it builds the reason text.
                loginActivity.reportCode = json.getString("reportCode");
            }
            // These preferences are written before the status checks, so they are saved even for a
            // blocked account.
            AppUtils.putSharedString("loginEmail", email);
            AppUtils.putSharedString("myUserCallNumber", callNumber);
            AppUtils.putSharedString("birthYear", userInfo.getBirthYear());
            AppUtils.putSharedString("genderCode", userInfo.getGenderCode());
            AppUtils.putSharedString("countryCode", userInfo.getCountryCode());
            // Any status other than USE blocks login. The dialog cannot be cancelled, so only the
            // confirm button closes it, and that also finishes the activity.
            if (!userInfo.getUserStatus().equals("USE"))
            {
                // The return right after this post means didLogin is never reached for a non-USE
                // status, even though the dialog itself is only built later, when the handler runs
                // it.
                loginActivity.handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        // Closing the loading dialog first leaves only the account dialog on
                        // screen.
                        if (loginActivity.loadingDialog != null && loginActivity.loadingDialog.isShowing())
                        {
                            loginActivity.loadingDialog.dismiss();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
                        builder.setCancelable(false);
                        // The listener gets this handler instance and reaches the activity through
                        // its loginActivity field when the button is pressed.
                        builder.setPositiveButton(loginActivity.getString(R.string.LN_CONFIRM), new BlockedAccountConfirmListener(AutoLoginResponseHandler.this));
                        try
                        {
                            // Only LEAVE and SUSPEND set a message; any other non-USE status shows
                            // the dialog without one.
                            if (userInfo.getUserStatus().equals("LEAVE"))
                            {
                                builder.setMessage(loginActivity.getString(R.string.LN_FRIEND_LEAVE_USER));
                            } else
                            if (userInfo.getUserStatus().equals("SUSPEND"))
                            {
                                builder.setMessage(loginActivity.getString(R.string.LN_FRIEND_STOP_USER));
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // The dialog is shown even when neither message branch matched.
                        builder.create().show();
                    }
                });
                return;
            }
            // Checked only after the status is USE, so an account that is both LEAVE and paused
            // gets the blocked dialog, not the paused one.
            if (accountPause)
            {
                loginActivity.handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        if (loginActivity.loadingDialog != null && loginActivity.loadingDialog.isShowing())
                        {
                            loginActivity.loadingDialog.dismiss();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
                        builder.setCancelable(false);
                        builder.setPositiveButton(loginActivity.getString(R.string.LN_CONFIRM), new PausedAccountConfirmListener(AutoLoginResponseHandler.this));
                        String reason = " ";
                        // If reportCode is null, the reason stays a single space. IMPROPER_PHOTO
                        // picks the photo message, and any other code picks the video message.
                        if (loginActivity.reportCode != null)
                        {
                            if (loginActivity.reportCode.equals("IMPROPER_PHOTO"))
                            {
                                reason = loginActivity.getString(R.string.LN_MSG_IMPROPER_PHOTO);
                            } else
                            {
                                reason = loginActivity.getString(R.string.LN_MSG_IMPROPER_VIDEO);
                            }
                        }
                        try
                        {
                            String stopDate = userInfo.getAccountPauseStopDateGMT();
                            // Appending "+0000" makes the stop time parse as GMT before it is
                            // shown in the user's zone. For example, 12:00:00 GMT shown in a zone
                            // nine hours ahead reads 21:00:00. An unknown zone id falls back to
                            // GMT.
                            Date date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ")).parse((new StringBuilder()).append(stopDate).append("+0000").toString());
                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            format.setTimeZone(TimeZone.getTimeZone(userInfo.getTimezone()));
                            // The message is the stop-user text, a blank line, the local stop time
                            // in brackets, a blank line, then the reason. Example: a stop date of
                            // 2020-01-01 12:00:00, zone nine hours ahead, code IMPROPER_PHOTO
                            // gives the stop text, "( ___ ~ 2020-01-01 21:00:00 )" and the photo
                            // message.
                            builder.setMessage((new StringBuilder()).append(loginActivity.getString(R.string.LN_FRIEND_STOP_USER)).append("\n\n ( ___ ~ ").append(format.format(date)).append(" )\n\n : ").append(reason).toString());
                        }
                        catch (Exception e)
                        {
                            // If parsing fails, the raw GMT string is shown instead.
                            builder.setMessage((new StringBuilder()).append(loginActivity.getString(R.string.LN_FRIEND_STOP_USER)).append("\n\n ( ___ ~ ").append(userInfo.getAccountPauseStopDateGMT()).append(" )\n\n : ").append(reason).toString());
                        }
                        // Runs after either message branch, so the paused dialog always appears
                        // once this runnable runs.
                        builder.create().show();
                    }
                });
                return;
            } else
            {
                // Only an active, unpaused account proceeds past this point.
                loginActivity.didLogin();
                return;
            }
        }
        catch (Exception exception)
        {
            // Unlike the dialogs, this toast is called directly rather than posted through the
            // handler.
            AppUtils.showToast(loginActivity, loginActivity.getString(R.string.LN_RETRY));
            (new StringBuilder("CALL CATCH : ")).append(exception.toString());
            DebugLog.log();
            exception.printStackTrace();
        }
    }

    @Override
    public final void onFailure(int statusCode, Header headers[], byte responseBody[], Throwable error)
    {
        // The base class handles the failure first; the code-specific toast follows.
        super.onFailure(statusCode, headers, responseBody, error);
        // 404 shows the login-info message and returns to the login fragment. 403 shows the
        // stopped-user message and 500 the retry message. Any other code only dismisses the
        // loading dialog.
        if (statusCode == 404)
        {
            AppUtils.showToast(loginActivity, loginActivity.getString(R.string.LN_LOGIN_INFO_CORRECT));
            // Only a 404 also swaps the login fragment back in, so the user can enter credentials
            // again.
            loginActivity.replaceFragment(loginActivity.loginFragment, "loginFragment");
        } else
        if (statusCode == 403)
        {
            AppUtils.showToast(loginActivity, loginActivity.getString(R.string.LN_FRIEND_STOP_USER));
        } else
        if (statusCode == 500)
        {
            AppUtils.showToast(loginActivity, loginActivity.getString(R.string.LN_RETRY));
        }
        // Runs for every failure code, including the three handled above.
        if (loginActivity.loadingDialog != null && loginActivity.loadingDialog.isShowing())
        {
            loginActivity.loadingDialog.dismiss();
        }
    }
}
