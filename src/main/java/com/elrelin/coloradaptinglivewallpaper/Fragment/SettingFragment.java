package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.elrelin.coloradaptinglivewallpaper.Activity.IntroduseActivity;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseFragment;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.UserManageDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.DeviceInfo;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.dialog.LoadingDialog;
import com.elrelin.coloradaptinglivewallpaper.listener.TabEventListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

public class SettingFragment extends BaseFragment implements TabEventListener {
    LoadingDialog progressDialog;
    String packageName;
    private View rootView;
    private InterstitialAd interstitialAd;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            final SettingFragment fragment = SettingFragment.this;

            switch (v.getId()) {
                case R.id.setting_menu_contact:
                    Intent introductionIntent = new Intent(fragment.getActivity(), IntroduseActivity.class);
                    introductionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    fragment.startActivity(introductionIntent);
                    break;
                case R.id.setting_menu_delete_call_history:
                    AlertDialog.Builder chatDeleteDialog = new AlertDialog.Builder(fragment.getContext());

                    chatDeleteDialog.setCancelable(false);

                    chatDeleteDialog.setPositiveButton(fragment.getString(R.string.LN_CONFIRM), new SettingDeleteHistoryListener(fragment));
                    chatDeleteDialog.setNegativeButton(fragment.getString(R.string.LN_CANCEL), SettingCancelClickListener.instance);
                    chatDeleteDialog.setMessage(fragment.getString(R.string.LN_SETTING_MESSAGE_DELETE_QUESTION));

                    chatDeleteDialog.create().show();
                    break;
                case R.id.setting_menu_review:
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id="+packageName));
                    startActivity(intent);
                    break;
                case R.id.setting_menu_logout:
                    AppUtils.putSharedBoolean("AutoLogin", Boolean.FALSE);

                    // The result of this login type check is not used.
                    AppUtils.getSharedPrefString(fragment.getString(R.string.pref_login_type)).equals("TYPE_FACEBOOK");

                    fragment.progressDialog = new LoadingDialog(fragment.getActivity());
                    fragment.progressDialog.show();

                    String userName = AppConfig.userName;
                    DebugLog.trace();
                    if (userName != null) {
                        final RequestParams params = new RequestParams();

                        params.add("osType", "ANDROID");
                        params.add("osVersion", "" + AppConfig.sdkVersion);
                        params.add("deviceModel", AppConfig.deviceProduct);
                        params.add("deviceToken", "");
                        params.add("deviceImei", DeviceInfo.getInstance().getImei());

                        PackageInfo info = null;
                        try {
                            info = fragment.getActivity().getPackageManager().getPackageInfo(AppUtils.getKeyString(), 0);
                            params.add("appVersion", info.versionName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        ApiClient.getInstance();
                        ApiClient.registerDevice(userName, params, new SettingLogoutResponseHandler(fragment, fragment.getContext()));
                    } else {
                        // Without a signed-in user there is no device to unregister, so the
                        // dialog is closed and the login screen shown straight away.
                        fragment.progressDialog.dismiss();
                        ((MainActivity) fragment.getActivity()).goToLogin();
                    }
                    break;
                case R.id.setting_menu_hide_friends:
                    CacheManager.getInstance().put(CashKey.CASH_KEY_MANAGE_TYPE, Boolean.TRUE);
                    final Intent popup = new Intent(fragment.getActivity(), UserManageDialogActivity.class);
                    popup.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    fragment.startActivity(popup);
                    fragment.showInterstitialAd();
                    break;
                case R.id.setting_menu_cutout_friends:
                    CacheManager.getInstance().put(CashKey.CASH_KEY_MANAGE_TYPE, Boolean.FALSE);
                    final Intent cutoutPopup = new Intent(fragment.getActivity(), UserManageDialogActivity.class);
                    cutoutPopup.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    fragment.startActivity(cutoutPopup);
                    fragment.showInterstitialAd();
                    break;
                default:
                    break;
            }
        }
    };

    // Intentionally empty.
    static void onDialogCancel() {
    }

    public static void deleteCallHistory(final SettingFragment fragment) {
        AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_SETTING_DELETE_RESULT);
        AppDatabase database = AppDatabase.getInstance();
        DebugLog.mark();
        SQLiteDatabase writableDatabase = database.getWritableDatabase();
        try {
            writableDatabase.beginTransaction();
            writableDatabase.delete("HistoryTable", null, null);
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writableDatabase.endTransaction();
        }

        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            activity.dispatchToFragment(13, AppEvent.DELETE_ALL_HISTORY, null);
        }
    }

    public static void setBlurryOption(SettingFragment fragment, boolean checked) {
        if (checked) {
            AppUtils.putSharedBoolean(fragment.getContext().getString(R.string.pref_blurry_option_enable), Boolean.TRUE);
        } else {
            AppUtils.putSharedBoolean(fragment.getContext().getString(R.string.pref_blurry_option_enable), Boolean.FALSE);
        }
    }

    @Override
    public final void handleEvent(final AppEvent event, final HashMap<String, Object> parameters) {
        if (event == AppEvent.UPDATE_BLUR_FLAG) {
            final Switch blurrySwitch = (Switch) rootView.findViewById(R.id.setting_menu_blurry_option_switch);
            blurrySwitch.setChecked(AppUtils.getSharedPrefBooleanOr(getContext().getString(R.string.pref_blurry_option_enable), true));
        }
    }

    @Override
    public final void pauseChat() {
    }

    @Override
    public final void resumeChat() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_setting, container, false);
            loadInterstitialAd();
            rootView.findViewById(R.id.setting_menu_hide_friends).setOnClickListener(clickListener);
            rootView.findViewById(R.id.setting_menu_cutout_friends).setOnClickListener(clickListener);
            rootView.findViewById(R.id.setting_menu_logout).setOnClickListener(clickListener);
            rootView.findViewById(R.id.setting_menu_contact).setOnClickListener(clickListener);
            rootView.findViewById(R.id.setting_menu_delete_call_history).setOnClickListener(clickListener);
            rootView.findViewById(R.id.setting_menu_review).setOnClickListener(clickListener);
            final boolean allAlarm = AppUtils.getSharedPrefBooleanOr(getString(R.string.pref_all_ignore_alarm), false);
            packageName = getActivity().getPackageName();
            Switch alarmSwitch = (Switch) rootView.findViewById(R.id.setting_menu_switch_all_alarm);
            alarmSwitch.setChecked(!allAlarm);
            alarmSwitch.setOnCheckedChangeListener(new AlarmIgnoreCheckedListener(this));
            Switch blurrySwitch = (Switch) rootView.findViewById(R.id.setting_menu_blurry_option_switch);
            blurrySwitch.setChecked(AppUtils.getSharedPrefBooleanOr(getContext().getString(R.string.pref_blurry_option_enable), true));
            blurrySwitch.setOnCheckedChangeListener(new SettingBlurCheckedListener(this));
        }
        return rootView;
    }

    private void loadInterstitialAd() {
        // Create the InterstitialAd and set the adUnitId.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_full));

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
    }
    public final void showInterstitialAd(){
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }
}
