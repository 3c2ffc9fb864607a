/*
 * Handles the end of an inventory query for its InAppBillingHelper. On failure the result goes to
 * onBillingResult. On success the price of each of six gem SKUs is read from the inventory's
 * details into a map, stored in the shared CacheManager under CashKey.CASH_KEY_TOKEN_PRICE, and
 * only after that is the helper's onReady called.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.database.billing.BillingHelper;
import com.elrelin.coloradaptinglivewallpaper.database.billing.BillingResult;
import com.elrelin.coloradaptinglivewallpaper.database.billing.Inventory;

import java.util.HashMap;
import java.util.Map;

final class InventoryFinishedListener implements BillingHelper.ConsumeListener {
    private final InAppBillingHelper owner;

    public InventoryFinishedListener(InAppBillingHelper helper) {
        owner = helper;
    }

    @Override
    public final void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
        InAppBillingHelper helper = owner;
        if (!result.isSuccess()) {
            helper.onBillingResult(result);
            return;
        }
        new StringBuilder().append("INVENTORY : ").append(inventory.skuMap.containsKey("gem200"));
        DebugLog.info();
        // Cache the price of each gem pack.
        Map<String, String> skuMap = new HashMap<String, String>();
        // Each entry maps a SKU id to its price string, for example "gem500" to that pack's listed
        // price; these are the same six ids that SetupFinishedListener asks the query for.
        skuMap.put("gem200", inventory.getSkuDetails("gem200").price);
        skuMap.put("gem500", inventory.getSkuDetails("gem500").price);
        skuMap.put("gem1200", inventory.getSkuDetails("gem1200").price);
        skuMap.put("gem2500", inventory.getSkuDetails("gem2500").price);
        skuMap.put("gem6500", inventory.getSkuDetails("gem6500").price);
        skuMap.put("gem15000", inventory.getSkuDetails("gem15000").price);
        CacheManager.getInstance().put(CashKey.CASH_KEY_TOKEN_PRICE, skuMap);
        helper.onReady();
    }
}
