/*
 * Continues billing once setup ends. A failed result goes to the owner's onBillingResult, and a
 * successful one, when the owner holds a BillingHelper, starts an inventory query for six gem
 * SKUs. The query runs on a new thread through InventoryQueryWorker, which is given the owner's
 * consumeListener and a Handler bound to the main looper.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import android.os.Handler;
import android.os.Looper;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.database.billing.BillingHelper;
import com.elrelin.coloradaptinglivewallpaper.database.billing.BillingResult;
import com.elrelin.coloradaptinglivewallpaper.database.billing.InventoryQueryWorker;

import java.util.ArrayList;

final class SetupFinishedListener implements BillingHelper.OnSetupFinishedListener {
    private final InAppBillingHelper owner;

    public SetupFinishedListener(InAppBillingHelper helper) {
        owner = helper;
    }

    @Override
    public final void onSetupFinished(BillingResult step) {
        InAppBillingHelper helper = owner;
        DebugLog.verbose();
        if (!step.isSuccess()) {
            helper.onBillingResult(step);
        } else if (helper.billingHelper != null) {
            DebugLog.verbose();
            DebugLog.verbose();
            ArrayList<String> additionalSkuList = new ArrayList<String>();
            additionalSkuList.add("gem200");
            additionalSkuList.add("gem500");
            additionalSkuList.add("gem1200");
            additionalSkuList.add("gem2500");
            additionalSkuList.add("gem6500");
            additionalSkuList.add("gem15000");
            BillingHelper billingHelper = helper.billingHelper;
            BillingHelper.ConsumeListener consumeListener = helper.consumeListener;
            Handler handler = new Handler(Looper.getMainLooper());
            // These checks and the async start run on the calling thread before the worker thread
            // is created.
            billingHelper.checkAlive();
            billingHelper.checkSetup("queryInventory");
            billingHelper.startAsync("refresh inventory");
            // Query the inventory on a background thread.
            new Thread(new InventoryQueryWorker(billingHelper, additionalSkuList, consumeListener, handler)).start();
        }
    }
}
