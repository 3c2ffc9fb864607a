/*
 * Runs the login screen: a bundled clip loops on a TextureView behind the UI while the activity
 * asks for runtime permissions, sets up shared config and then drives login through a chain of
 * main-thread handler messages. Response handlers and a task take this activity and call back into
 * its package-private methods (didLogin, autoLogin, syncData, onSyncFinished,
 * requestTokenBalance). The activity therefore holds the shared state: pendingSyncTypes,
 * deviceToken and showGuide are never assigned here, so their values come from those callers.
 * startLoginFlow must run first, because it creates loadingDialog and loginFragment before any
 * message uses them.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseActivity;
import com.elrelin.coloradaptinglivewallpaper.Fragment.LoginFragment;
import com.elrelin.coloradaptinglivewallpaper.Model.DeviceInfo;
import com.elrelin.coloradaptinglivewallpaper.Model.ServerInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.FilterAssets;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.dialog.LoadingDialog;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class LoginActivity extends BaseActivity implements TextureView.SurfaceTextureListener {

    /**
     * Requested together under code 101 on API 23 and up; onRequestPermissionsResult treats a
     * denial of any one of these four as fatal and sends the user to the app's settings screen.
     */
    private static final String[] requiredPermissions = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    private final String TAG = "LoginActivity";

    /**
     * Null until the texture first becomes available, and replaced each time it does, so the
     * lifecycle methods wrap their calls on it in catch-all try blocks.
     */
    private MediaPlayer mediaPlayer;

    // 로컬 db
    AppDatabase syncManager;
    String reportCode = null;
    /**
     * Read by registerDevice; it has to hold the device token before message 300 is handled.
     */
    String deviceToken;

    /**
     * Set only by startLoginFlow, from the launching intent; when true, onLoginCompleted skips the
     * data sync and ends the login at once.
     */
    boolean directCall;

    /**
     * Read when message 100 arrives: true opens the guide pager instead of MainActivity. It stays
     * false unless set from outside this class.
     */
    boolean showGuide;
    private ViewPager guidePager;

    // 로딩 팝업
    LoadingDialog loadingDialog;

    // 서버에서 온 설정값
    ServerInfo serverInfo;

    // 로그인 후 받아야 할 데이터 종류
    ArrayList<String> pendingSyncTypes;

    // 전면 광고
    private InterstitialAd interstitialAd;

    /**
     * Main-thread message flow. 500 fetches the client token, and 600 shows the update dialog. After
     * login, 400 loads the token, 300 registers the device, and 100 ends the login. 200 shows a
     * failure text as a toast.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // The loading dialog is closed before either next screen appears, so it never
                // stays over the guide or the activity switch.
                case 100: // 로그인 과정 완료
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    if (showGuide) {
                        showGuidePager();
                    } else {
                        startMainActivity();
                    }

                    break;
                case 200:
                    DebugLog.logEntry();
                    // msg.obj must be non-null here; registerDevice wraps the error text in
                    // String.valueOf for that reason.
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

                case 300:  // 서버에 디바이스 등록
                    // Uses the static user name that the login step left in AppConfig.
                    registerDevice(AppConfig.userName);
                    break;

                case 400:

                    // 클라이언트 토큰 저장
                    loadDeviceToken();
                    break;

                case 500:
                    requestClientToken();
                    break;

                case 600: // 업데이트 안내 팝업

                    // A sender passes arg1 12 with the server version string. Any other arg1
                    // gives a forced dialog with no cancel button and an empty version.
                    if (msg.arg1 == 12) {
                        showUpdateDialog(false, msg.obj.toString());
                    } else {
                        showUpdateDialog(true, "");
                    }

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Returns the stored registration id only when the app version saved with it equals the
     * current versionCode. Otherwise it returns "", which UserDevicesResponseHandler takes as no
     * registered id.
     */
    String getValidGcmRegId(Context context) {
        String registrationId = AppUtils.getSharedPrefString("gcmRegId");
        if (registrationId == null) {
            DebugLog.logError();
            return "";
        }
        // Ignore the stored ID if it was registered with another app version.
        int registeredVersion = AppUtils.getSharedInt("appVersion");
        // -1 is taken to mean no version was saved with the id, so the id is discarded.
        if (registeredVersion == -1) {
            return "";
        }

        int currentVersion = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
            // Example: an id saved with versionCode 7 on an install now at 8 falls through to the
            // empty-string return below.
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }

        if (registeredVersion == currentVersion) {
            return registrationId;
        }

        DebugLog.logError();
        return "";
    }

    /**
     * Static and taking the activity so the dialog's button listener can call it; it opens this
     * package's store page through a market: URI.
     */
    public static void openStore(LoginActivity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        activity.startActivity(i);
    }

    /**
     * commitAllowingStateLoss lets a replace issued from a late network reply go through even
     * after the state was saved, where a plain commit would throw; any other exception is only
     * printed.
     */
    void replaceFragment(Fragment fragment, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_fragment_layout, fragment, tag);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the declined version string under the ignore-update preference, then sends 500 so the
     * login carries on with the client token request that the dialog had held back.
     */
    public static void ignoreUpdateVersion(LoginActivity activity, String version) {
        AppUtils.putSharedString(activity.getString(R.string.pref_ignore_update_version), version);
        activity.handler.sendEmptyMessage(500);
    }

    /**
     * The dialog cannot be dismissed by back or outside taps. A forced update offers only the
     * store button, so the login never resumes from here; an optional one adds a cancel button
     * that resumes it through ignoreUpdateVersion.
     */
    private void showUpdateDialog(boolean forceUpdate, final String version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.LN_LOGIN_UPDATE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStore(LoginActivity.this);
            }
        });
        if (!forceUpdate) {
            builder.setNegativeButton(getString(R.string.LN_CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ignoreUpdateVersion(LoginActivity.this, version);
                }
            });
        }
        builder.setMessage(getString(R.string.LN_LOGIN_NEWVERSION));
        builder.create().show();
    }

    /**
     * Must run after the permission result, since initConfig stores the IMEI only when
     * READ_PHONE_STATE is granted. Config and database are set up before the network check, so
     * they exist even when the flow stops offline with only a toast.
     */
    private void startLoginFlow() {

        initConfig();

        FilterAssets.getInstance().init(this);

        if (AppUtils.isNetworkAvailable(this) == false) {
            Toast.makeText(this, getString(R.string.LN_LOGIN_NETWORK_BAD), Toast.LENGTH_LONG).show();
            return;
        }

        TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Country falls back from SIM ISO to network ISO to the locale's country; for example a
        // SIM reporting "kr" yields "KR".
        AppConfig.countryCode = tMgr.getSimCountryIso().toUpperCase(Locale.US);

        if (AppConfig.countryCode == null || AppConfig.countryCode.length() == 0) {
            AppConfig.countryCode = tMgr.getNetworkCountryIso().toUpperCase(Locale.US);
        }

        if (AppConfig.countryCode == null || AppConfig.countryCode.length() == 0) {
            AppConfig.countryCode = getResources().getConfiguration().locale.getCountry();
        }

        // API 24 and up can hold several locales, so the first one is used; older versions have
        // only the single locale field.
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? getResources().getConfiguration().getLocales().get(0)
                : getResources().getConfiguration().locale;
        AppConfig.languageCode = locale.getLanguage();

        // Built before message 500 so the client-token reply finds a ready fragment to attach.
        showLoginFragment();

        // 인텐트의 notiType 확인
        if (getIntent() != null) {
            String mType = getIntent().getStringExtra("notiType");
            if (mType != null) {
                if (mType.equals("directCall")) {
                    directCall = true;
                }
            }
        }

        // Starts the message chain; everything after this point runs from handler messages and
        // network replies.
        handler.sendEmptyMessage(500);
    }

    /**
     * Shows the dialog only once it exists (created in initConfig), only if it is not already up,
     * and never on a finishing activity, where showing a window fails.
     */
    public static void showLoadingDialog(final LoginActivity activity) {
        if (activity.loadingDialog != null && !activity.loadingDialog.isShowing()) {
            if (!activity.isFinishing()) {
                activity.loadingDialog.show();
            }
        }
    }

    /**
     * Called from message 300; on success it hands over to onLoginCompleted, on failure it only
     * posts the error toast and the login stops there.
     */
    private void registerDevice(String userName) {
        DebugLog.logState();

        RequestParams params = new RequestParams();
        params.add("osType", "ANDROID");
        params.add("osVersion", "" + AppConfig.sdkVersion);
        params.add("deviceModel", AppConfig.deviceProduct);
        // The token DeviceTokenTask fetched from Firebase just before it sent message 300.
        params.add("deviceToken", deviceToken);
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        params.add("deviceImei", deviceInfo.getImei());

        try {
            // The package is looked up under AppUtils.getKeyString(), not getPackageName(); if
            // that name is not found, appVersion is simply left out of the request.
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(AppUtils.getKeyString(), 0);
            params.add("appVersion", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().registerDevice(userName, params, new ResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onLoginCompleted();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // String.valueOf turns a null error message into the text "null", so case 200's
                // toString call always has an object.
                handler.obtainMessage(200, String.valueOf(error.getMessage())).sendToTarget();
            }
        });
    }

    /**
     * Fills the static AppConfig paths and screen size, opens the database and creates the loading
     * dialog; all later steps rely on these.
     */
    private void initConfig() {
        AppConfig.contentDirectory = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "content";
        AppConfig.itemDirectory = getApplicationContext().getFilesDir() + File.separator + "ArgoItem";

        // init must come before getInstance, which returns the instance set up here.
        AppDatabase.init(getApplicationContext());
        syncManager = AppDatabase.getInstance();

        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        AppConfig.screenWidth = metrics.widthPixels;
        AppConfig.screenHeight = metrics.heightPixels;

        loadingDialog = new LoadingDialog(this);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Below API 23 the permission is granted at install, so the check passes; if it is
            // denied, DeviceInfo keeps whatever IMEI it already had.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED) {
                DeviceInfo deviceInfo = DeviceInfo.getInstance();
                deviceInfo.setImei(telephonyManager.getDeviceId());
            }
        }

    }

    /**
     * Each sync handler removes its type once its reply is handled, even when the reply does not
     * parse. A failed request only shows the retry toast. Removing the last one moves on to the
     * server config.
     */
    void onSyncFinished(String syncType) {
        // Removing a type that is not in the list changes nothing. Example: pending [SERVER,
        // MY_INFO]; SERVER finishing leaves [MY_INFO], and MY_INFO finishing empties it and calls
        // requestTokenBalance.
        pendingSyncTypes.remove(syncType);
        if (pendingSyncTypes.isEmpty()) {
            requestTokenBalance();
        }
    }

    /**
     * Kept so showGuidePager can remove the same instance that was attached.
     */
    LoginFragment loginFragment;
    /**
     * Builds the fragment but does not attach it. ClientTokenResponseHandler adds it once the
     * client token arrives, unless auto-login runs. backgroundImageIndex defaults to 0.
     */
    private void showLoginFragment() {

        Bundle bundle = new Bundle();
        // The background image choice travels from the launching intent into the fragment; with no
        // extra it is 0.
        bundle.putInt("backgroundImageIndex", getIntent().getIntExtra("backgroundImageIndex", 0));

        loginFragment = new LoginFragment();
        loginFragment.setArguments(bundle);
        // The listener wraps this activity so the fragment's login result can reach didLogin.
        loginFragment.listener = new LoginFragmentListener(this);

    }

    /**
     * Runs after a login that passed the status checks (AutoLoginResponseHandler, or the login
     * fragment through LoginFragmentListener).
     */
    void didLogin() {
        // Goes through the handler so the next step runs on the main thread, whichever thread the
        // caller is on.
        handler.sendEmptyMessage(400);
    }

    /**
     * Logs in with the call number stored at the last login; AutoLoginResponseHandler handles the reply.
     */
    void autoLogin() {
        // The dialog is shown before the request so it covers the wait; the reply handler is given
        // the activity twice, as context and as callback target.
        showLoadingDialog(this);
        ApiClient.getInstance().getCurrentUser(new AutoLoginResponseHandler(this, this));
    }

    /**
     * Each call makes a new ad object and starts loading it; closing a shown ad calls this again,
     * so a fresh ad is loading for the next showInterstitialAd.
     */
    private void loadInterstitialAd() {

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_full));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
    }

    /**
     * The pager lives in the activity layout and stays hidden until now. The login fragment is
     * removed first, then the pager is shown in its place.
     */
    private void showGuidePager() {
        GuidePagerAdapter adapter = new GuidePagerAdapter(getLayoutInflater());
        guidePager = (ViewPager) findViewById(R.id.login_guide);
        guidePager.setAdapter(adapter);

        // LoginFragment 제거
        LoginFragment fragment = loginFragment;
        try {
            // No transaction is started on a finishing activity.
            if (!isFinishing()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        guidePager.setVisibility(View.VISIBLE);
    }

    /**
     * Reached either from syncData when nothing is pending or from onSyncFinished when the last
     * pending type is removed.
     */
    final void requestTokenBalance() {

        // TokenBalanceResponseHandler saves the token balance and then sends message 100.
        ApiClient.getInstance().getToken(new TokenBalanceResponseHandler(this, this));
    }

    /**
     * Reached from message 100 and from the guide's start button on the last page.
     */
    private void startMainActivity() {
        DebugLog.logEntry();
        // Null after directCall skips the sync or when the SERVER reply did not parse. The copy
        // saved under "ServerInfo" is used then.
        if (serverInfo == null) {
            serverInfo = AppUtils.fromJson(AppUtils.getSharedPrefString("ServerInfo"), ServerInfo.class);
        }
        // Caches the server settings under CASH_KEY_SERVER_INFO before MainActivity starts.
        CacheManager.getInstance().put(CashKey.CASH_KEY_SERVER_INFO, serverInfo);

        Intent intent;
        intent = new Intent(LoginActivity.this, MainActivity.class);
        // CLEAR_TOP drops any activities above an existing MainActivity instead of stacking a new
        // one on them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        // The ad is shown only if one has finished loading; otherwise the switch goes ahead
        // without it.
        showInterstitialAd();

        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        // Finishing here keeps back navigation from returning to the login screen.
        LoginActivity.this.finish();
    }

    private void loadDeviceToken() {
        // DeviceTokenTask fetches the Firebase token off the main thread, then continues with
        // registration (300) and stores the token with the app version.
        new DeviceTokenTask(this).execute();
    }

    private void requestClientToken() {
        // ClientTokenResponseHandler stores the client token, then auto-logs in or shows the login
        // fragment.
        ApiClient.getInstance().requestClientToken(new ClientTokenResponseHandler(this, this));
    }

    /**
     * Posted to the handler so the dialog is shown on the main thread even when this runs from a
     * network callback.
     */
    private void onLoginCompleted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog(LoginActivity.this);
            }
        });

        // Only a missing key gets the default false, so a choice already saved is kept.
        if (!AppUtils.hasSharedPref(getString(R.string.pref_all_ignore_alarm))) {
            AppUtils.putSharedBoolean(getString(R.string.pref_all_ignore_alarm), Boolean.FALSE);
        }

        AppConfig.loginType = AppUtils.getSharedPrefString(getString(R.string.pref_login_type));
        // The toast shows only when a login type is saved and it is TYPE_FACEBOOK or a user name
        // is set.
        if (AppConfig.loginType != null
                && (AppConfig.loginType.equals("TYPE_FACEBOOK") || AppConfig.userName != null)) {
            Toast.makeText(this, getString(R.string.LN_GUIDE_STEP1), Toast.LENGTH_SHORT).show();
        }

        String tokenCost = AppUtils.getSharedPrefString(getString(R.string.pref_token_cost));
        if (tokenCost != null) {
            // The saved JSON is parsed as a map of string to integer and cached; with nothing
            // saved the cache entry is left as it was.
            CacheManager.getInstance().put(CashKey.CASH_KEY_TOKEN_COST, (HashMap) AppUtils.fromJson(tokenCost,
                    new TypeToken<HashMap<String, Integer>>() {}.getType()));
        }

        String reportUserList = AppUtils.getSharedPrefString(getString(R.string.pref_report_user_list));
        // An empty string or the literal text "null" counts as no list, and an empty map is
        // cached, so readers of this key always get a map.
        if (reportUserList != null && !reportUserList.equals("") && !reportUserList.equals("null")) {
            CacheManager.getInstance().put(CashKey.CASH_KEY_REPORT_USER_LIST, (HashMap) AppUtils.fromJson(
                    reportUserList, new TypeToken<HashMap<String, String>>() {}.getType()));
        } else {
            CacheManager.getInstance().put(CashKey.CASH_KEY_REPORT_USER_LIST, new HashMap<>());
        }

        // The result is not awaited: UserDevicesResponseHandler only sends 400 when the server's
        // device token is missing or differs from the stored one, and login continues regardless.
        ApiClient.getInstance().getUserDevices(AppConfig.userName, new UserDevicesResponseHandler(this, this));

        // Message 100 is sent right away, so the sync and the token balance request are both
        // skipped.
        if (directCall) {
            DebugLog.logState();
            handler.sendEmptyMessage(100);
            return;
        }

        DebugLog.logState();
        // SyncDateResponseHandler compares the server's sync dates with the stored ones, fills
        // pendingSyncTypes with the SyncType keys to fetch and calls syncData.
        ApiClient.getInstance().syncData(new SyncDateResponseHandler(this, this));
    }

    /**
     * Only shows the loading dialog around the request and closes it on either outcome; the reply
     * body is not read here.
     */
    private void requestMyInfo() {
        if (loadingDialog != null && !loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }

        ApiClient.getInstance().getUser(AppConfig.userName, new ResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    void requestCodeInfo() {
        // $14 stores the country filter's expiry date.
        ApiClient.getInstance().getLastToken("P003", new LoginActivity$14(this, this));
    }

    // 남은 데이터 종류마다 서버에 요청한다
    void syncData() {
        // Each pending type below fires its own request at once; the replies can come back in any
        // order, and each reduces the list through onSyncFinished.
        synchronized (this) {
            // An empty list means nothing is pending, and onSyncFinished is then never reached
            // to call requestTokenBalance, so it is called here.
            if (pendingSyncTypes.isEmpty()) {
                requestTokenBalance();
                return;
            }

            if (pendingSyncTypes.contains(AppDatabase.SyncType.FRIEND.name())) {
                RequestParams params = new RequestParams();
                params.add("userCallNumber", AppConfig.userName);
                params.add("inUserInfo", "true");
                // Inside this method, `this` is the activity, so every handler is bound to it and
                // the lock is the activity monitor.
                ApiClient.getInstance().addFriend(params, new FriendListResponseHandler(this, this));
            }

            if (pendingSyncTypes.contains(AppDatabase.SyncType.BE_CUTOUT.name())) {
                ApiClient.getInstance().getBeCutoutFriends(new BeCutoutResponseHandler(this, this));
            }

            if (pendingSyncTypes.contains(AppDatabase.SyncType.SERVER.name())) {
                ApiClient.getInstance().getServer(new ServerInfoResponseHandler(this, this));
            }

            if (pendingSyncTypes.contains(AppDatabase.SyncType.COUNTRY_FILTER.name())) {
                DebugLog.logEntry();
                Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? getResources().getConfiguration().getLocales().get(0)
                        : getResources().getConfiguration().locale;
                RequestParams params = new RequestParams();
                // The UI language code, for example "ko", chooses which country filter list the
                // server returns.
                params.add("localeCode", locale.getLanguage());
                ApiClient.getInstance().getCountryFilter(params, new RegionResponseHandler(this, this));
            }

            if (pendingSyncTypes.contains(AppDatabase.SyncType.TOKEN_INFO.name())) {
                ApiClient.getInstance().getTokenInfo(new TokenInfoResponseHandler(this, this));
            }

            if (pendingSyncTypes.contains(AppDatabase.SyncType.FRIEND_INFO.name())) {
                ApiClient.getInstance().getFriendUserInfo(new FriendInfoResponseHandler(this, this));
            }

            if (pendingSyncTypes.contains(AppDatabase.SyncType.MY_INFO.name())) {
                ApiClient.getInstance().getUser(AppConfig.userName, new MyInfoResponseHandler(this, this));
            }

            if (pendingSyncTypes.contains(AppDatabase.SyncType.FRIEND_LIKE_IT.name())) {
                ApiClient.getInstance().getFriendLikeCount(new FriendLikeItResponseHandler(this, this));
            }
        }
    }

    @Override
    public final void showInterstitialAd() {
        // With no loaded ad this does nothing; nothing is queued to show later.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes through to the superclass; the settings screen launched with code 10 returns
        // to an activity that has already finished.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The layout extends under the status bar and the bar is made transparent, so the video
        // fills the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setStatusBarColor(Color.TRANSPARENT);

        loadInterstitialAd();

        TextureView T_mediaView = (TextureView) findViewById(R.id.video);
        T_mediaView.setSurfaceTextureListener(this);
        // Until the clip draws, the screen's dark background shows through, under the light texts.
        T_mediaView.setOpaque(false);
        // On API 23 and up the login waits for the permission result; below that, permissions come
        // with the install and the flow starts here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(requiredPermissions, 101);
        } else {
            startLoginFlow();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending messages so a reply arriving late cannot start screens or toasts from a
        // destroyed activity; the handler is bound to the main looper and outlives it.
        handler.removeCallbacksAndMessages(null);

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        try {
            // reset then release frees the decoder; a null player just falls into the empty catch.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception s) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Pauses playback while the screen is hidden; onResume restarts it.
            mediaPlayer.pause();
        } catch (Exception e) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            new StringBuilder().append("Permission , ").append(Arrays.toString(grantResults)).append(", ")
                    .append(Arrays.toString(permissions));
            DebugLog.logEntry();

            // One denied entry is enough: a toast, then the app's settings screen in a new task
            // with no history, and this activity finishes, so the user has to relaunch the app. An
            // empty result array skips the loop and goes straight to startLoginFlow.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED ) {
                    Toast.makeText(LoginActivity.this, getString(R.string.LN_LOGIN_DENY_AUTHORITY), Toast.LENGTH_LONG).show();

                    // 설정화면으로 이동
                    Intent intent = new Intent() ;
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) ;
                    intent.addCategory(Intent.CATEGORY_DEFAULT) ;
                    intent.setData(Uri.parse("package:" + getPackageName())) ;
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    startActivityForResult(intent, 10);
                    finish();
                    return;
                }
            }

            startLoginFlow();

        }
    }

    /**
     * Serves three fixed guide pages; each page is inflated fresh with its own arrows, indicator
     * dots and start text, all chosen by position.
     */
    final class GuidePagerAdapter extends PagerAdapter {
        LayoutInflater inflater;

        GuidePagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container,final int position) {
            // Inflated without a parent, then added to the container by hand further down.
            @SuppressLint("InflateParams")
            View guideLayout = inflater.inflate(R.layout.guide_child_page, null);

            final ImageView guideImage = (ImageView) guideLayout.findViewById(R.id.guide_image);
            final ImageView navigatorBtn1 = (ImageView) guideLayout.findViewById(R.id.navigator_left_arrow);
            final ImageView navigatorBtn2 = (ImageView) guideLayout.findViewById(R.id.navigator_right_arrow);
            navigatorBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Arrows move relative to this page's own position; the left arrow is hidden
                    // on page 0 and the right one on page 2, so neither leads past the ends.
                    guidePager.setCurrentItem(position - 1);
                }
            });
            navigatorBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    guidePager.setCurrentItem(position + 1);
                }
            });

            final TextView guideText = (TextView) guideLayout.findViewById(R.id.guide_text);

            TextView startArgoText = (TextView) guideLayout.findViewById(R.id.start_argo_text);
            startArgoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only visible on the last page; it leaves the guide the same way message 100
                    // would without a guide.
                    startMainActivity();
                }
            });
            final ImageView navigatorPage1 = (ImageView) guideLayout.findViewById(R.id.navigator_page1);
            final ImageView navigatorPage2 = (ImageView) guideLayout.findViewById(R.id.navigator_page2);
            final ImageView navigatorPage3 = (ImageView) guideLayout.findViewById(R.id.navigator_page3);

            switch (position) {
                case 0:
                    guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP1));
                    guideImage.setImageResource(R.drawable.img_guide_01);

                    navigatorPage1.setSelected(true);
                    navigatorPage2.setSelected(false);
                    navigatorPage3.setSelected(false);

                    navigatorBtn1.setVisibility(View.GONE);
                    navigatorBtn2.setVisibility(View.VISIBLE);

                    startArgoText.setVisibility(View.GONE);
                    break;

                case 1:
                    guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP2));
                    guideImage.setImageResource(R.drawable.img_guide_02);

                    navigatorPage1.setSelected(false);
                    navigatorPage2.setSelected(true);
                    navigatorPage3.setSelected(false);

                    navigatorBtn1.setVisibility(View.VISIBLE);
                    navigatorBtn2.setVisibility(View.VISIBLE);

                    startArgoText.setVisibility(View.GONE);
                    break;

                case 2:
                    guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP3));
                    guideImage.setImageResource(R.drawable.img_guide_03);

                    navigatorPage1.setSelected(false);
                    navigatorPage2.setSelected(false);
                    navigatorPage3.setSelected(true);

                    navigatorBtn1.setVisibility(View.VISIBLE);
                    navigatorBtn2.setVisibility(View.GONE);

                    startArgoText.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }

            container.addView(guideLayout);
            return guideLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key passed back is the view added in instantiateItem, so it can be removed
            // directly.
            container.removeView((View) object);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // On the first resume the player does not exist yet and the exception is swallowed;
            // playback then starts from onSurfaceTextureAvailable.
            mediaPlayer.start();

        } catch (Exception e) {

        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A texture that becomes available again gets a new player, so the old one is released
        // first.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Wraps the TextureView's texture so MediaPlayer can render into it.
        Surface s = new Surface(surface);
        mediaPlayer = new MediaPlayer();

        try {
            // An android.resource URI built from the package name and the raw resource id of the
            // clip.
            String resourcePath =  "android.resource://" + getPackageName() + "/" + R.raw.login_video;
            mediaPlayer.setDataSource(this, Uri.parse(resourcePath));
            mediaPlayer.setSurface(s);
            // Synchronous prepare is used for the bundled local clip, and looping is set before
            // start so it repeats without gaps.
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (IOException e) {
            // On an IOException the player stays created but unprepared, and the screen just keeps
            // the dark background.
            return;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

}
