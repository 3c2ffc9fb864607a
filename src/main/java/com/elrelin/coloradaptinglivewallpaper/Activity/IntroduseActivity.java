/*
 * Shows an about screen with the app version and three menu rows. One shared click listener sends
 * every row tap to handleMenuClick, which picks an action by view id: open the license screen,
 * open the privacy policy in an external viewer, or confirm and send a request to leave
 * membership. A successful leave request clears the stored auto-login flag and tells the running
 * MainActivity. The title back button and the system back key both just finish the screen.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseActivity;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

public class IntroduseActivity extends BaseActivity {

	/**
	 * The three menu rows share this one listener, so the tapped view's id alone decides the
	 * action.
	 */
	private final View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			handleMenuClick(IntroduseActivity.this, v);
		}
	};

	// Cancel button of the leave dialog: no action
	static void doNothing() {

	}

	/**
	 * Only the three menu ids are handled; any other view id falls through the switch and does
	 * nothing.
	 */
	public static void handleMenuClick(final IntroduseActivity activity, View v) {
		switch (v.getId()) {

			case R.id.introduce_menu_lisence:
				Intent i = new Intent(activity, LicenseActivity.class);
				// The license screen gets the privacy policy address under the "url" extra.
				i.putExtra("url", AppConfig.privacyPolicyUrl);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				activity.startActivity(i);
				break;
			case R.id.introduce_menu_privacy_policy:
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyPolicyUrl)));
				break;
			case R.id.introduce_menu_backout:
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				// Since the dialog is not cancelable, it closes only through the confirm or cancel
				// button.
				dialogBuilder.setCancelable(false);
				dialogBuilder.setPositiveButton(activity.getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						ApiClient.getInstance();
						ApiClient.leaveMember(new ResponseHandler(activity) {
							@Override
							public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								// The stored AutoLogin flag is set to false before MainActivity is
								// told the member left.
								AppUtils.putSharedBoolean("AutoLogin", Boolean.FALSE);
								MainActivity.getInstance().onMemberLeft();
							}
							@Override
							public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								// The base handler runs first for every failure, and only status
								// 500 also shows a retry toast.
								super.onFailure(statusCode, headers, responseBody, error);
								if (statusCode == 500) {
									AppUtils.showToastFromResource(activity, R.string.LN_RETRY);
								}
							}
						});
					}
				});
				dialogBuilder.setNegativeButton(activity.getString(R.string.LN_CANCEL), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						doNothing();
					}
				});
				dialogBuilder.setMessage(activity.getString(R.string.LN_SETTING_LEAVE_MEMBER_QUESTION));
				dialogBuilder.create().show();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduce);
		setStatusBarColor(Color.parseColor("#8b4587"));
		TextView versionTextView = (TextView)findViewById(R.id.introduce_version);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.introduce_menu_lisence).setOnClickListener(this.menuClickListener);
		findViewById(R.id.introduce_menu_privacy_policy).setOnClickListener(this.menuClickListener);
		findViewById(R.id.introduce_menu_backout).setOnClickListener(this.menuClickListener);
		// Reads this package's own version name; if the lookup throws, the error is printed and
		// the version text stays unset.
		try {
			versionTextView.setText(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
