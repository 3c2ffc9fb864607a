/*
 * Handles the end of a purchase for its InAppBillingHelper: a failed result goes to the helper's
 * onBillingResult, while a successful one passes the purchase on to the helper's onInventory.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.database.billing.BillingHelper;
import com.elrelin.coloradaptinglivewallpaper.database.billing.BillingResult;
import com.elrelin.coloradaptinglivewallpaper.database.billing.Purchase;

final class ConsumeFinishedListener implements BillingHelper.PurchaseListener {
    private final InAppBillingHelper owner;

    public ConsumeFinishedListener(InAppBillingHelper helper) {
        owner = helper;
    }

    @Override
    public final void onPurchaseFinished(BillingResult result, Purchase purchase) {
        InAppBillingHelper helper = owner;
        // Returning here keeps onInventory from running on a failed result.
        if (!result.isSuccess()) {
            helper.onBillingResult(result);
            return;
        }
        boolean isConsumed = false;
        DebugLog.info();
        new StringBuilder().append("isConsumed : ").append(isConsumed);
        DebugLog.info();
        helper.onInventory(purchase);
    }
}
