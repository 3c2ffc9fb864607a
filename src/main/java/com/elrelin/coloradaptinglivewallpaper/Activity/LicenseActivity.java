/*
 * Displays a web page: onCreate inflates activity_license, finds the license_web_view WebView and
 * loads the string carried in the launching intent's "url" extra.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.elrelin.coloradaptinglivewallpaper.R;

/**
 * Shows the page named by the "url" extra (IntroduseActivity's licence menu).
 */
public class LicenseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        // Must come after setContentView, because findViewById searches only the layout that has
        // already been inflated.
        WebView webView = (WebView) findViewById(R.id.license_web_view);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
