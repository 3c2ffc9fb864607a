/*
 * Base activity that configures each screen in onCreate. It locks portrait, resizes for the
 * keyboard, keeps the screen on and makes the status bar transparent on Lollipop and later. It
 * then publishes the application context to AppConfig, initializes prefs and Fresco, and starts
 * loading an interstitial ad. Back presses implement double-press-to-exit, showing the ad, if
 * loaded, on the way out. Subclasses get all of this only by calling super.onCreate.
 */
package com.elrelin.coloradaptinglivewallpaper.Base;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class BaseActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;
    /**
     * Does nothing below API 21, where Window.setStatusBarColor does not exist.
     */
    public final void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Empty hook for subclasses to override; nothing in this class calls it.
     */
    public void onInitialized() {
    }

    public int dpToPx(int i){
        return AppUtils.scaleInt(i, getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Stores the application context rather than the activity, so this long-lived static does
        // not keep a finished activity in memory.
        AppConfig.context = getApplicationContext();
        AppUtils.initPrefs(getApplicationContext());
        // SimpleDraweeView (call screens, wizard items) needs Fresco before their layouts inflate.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(getApplicationContext());
        }
        // Runs on every onCreate, so each activity instance owns and loads its own interstitial.
        loadInterstitialAd();

    }
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_full));
        // Request an interstitial ad.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Closing an ad calls loadInterstitialAd again, which replaces the field with a fresh
        // instance. showInterstitialAd therefore always checks the newest ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Preload the next interstitial once the current one is dismissed
                loadInterstitialAd();
            }
        });
    }
    /**
     * Starting at 0 makes the first press yield a gap far above 2000 ms, so it always takes the
     * toast branch.
     */
    private long lastBackPressTime = 0;

    public void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        long gap = currentTime - lastBackPressTime;

        // A second back press within two seconds exits the app
        if (0 <= gap && 2000L >= gap) {
            showInterstitialAd();
            // Finishes this activity and the ones below it in the task with the same affinity,
            // right after requesting the ad display.
            finishAffinity();
        } else {
            lastBackPressTime = currentTime;
            AppUtils.showToastFromResource(this, R.string.LN_ETC_BACK);
        }
    }
}
