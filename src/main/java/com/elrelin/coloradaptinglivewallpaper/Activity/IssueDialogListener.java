/*
 * Shared, stateless click listener for the confirm button of PurchaseActivity's issue dialog; any
 * click, whichever button is pressed, calls PurchaseActivity.loadInterstitialAd().
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.DialogInterface;

final class IssueDialogListener implements DialogInterface.OnClickListener {

    public static final IssueDialogListener INSTANCE = new IssueDialogListener();

    private IssueDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PurchaseActivity.loadInterstitialAd();
    }

}
