/*
 * Fetches in-app product details on a background thread and delivers them on the handler's thread.
 * run calls querySkuDetails, which reads the helper's service, sends the SKU list and parses each
 * returned JSON string into the Inventory. Exceptions become BillingResult codes. The helper's
 * operation flag is cleared before the listener is posted, so the listener may start another
 * operation.
 */
package com.elrelin.coloradaptinglivewallpaper.database.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs on a background thread: asks the store for the details (prices) of the given in-app SKUs,
 * ends the helper's "refresh inventory" operation, and posts the result to the listener through
 * the handler.
 */
public class InventoryQueryWorker implements Runnable {
    /**
     * Shared with other threads: this class reads the helper's service field and changes its
     * operation flag.
     */
    private final BillingHelper helper;
    private final List<String> skus;
    private final BillingHelper.ConsumeListener listener;
    private final Handler handler;

    public InventoryQueryWorker(BillingHelper helper, List<String> skus, BillingHelper.ConsumeListener listener, Handler handler) {
        this.helper = helper;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Filled in place by querySkuDetails, so a failure part way through can leave some entries
        // in it.
        Inventory inventory = new Inventory();
        BillingResult result;
        try {
            result = querySkuDetails(inventory);
        } catch (RemoteException e) {
            result = new BillingResult(BillingHelper.ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            result = new BillingResult(BillingHelper.ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        // Runs after each of the handled outcomes and clears whatever operation the helper has,
        // whatever its name.
        helper.endOperation("refresh inventory");

        final BillingResult finalResult = result;
        // The partly filled inventory is dropped on any failure, so listeners see null exactly
        // when isSuccess is false.
        final Inventory finalInventory = result.isSuccess() ? inventory : null;
        if (listener != null) {
            // Posting runs the callback on the handler's looper thread instead of this background
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            });
        }
    }

    private BillingResult querySkuDetails(Inventory inventory) throws RemoteException, JSONException {
        // Read once into a local, so a disconnect during the query cannot change it between the
        // check and the call.
        IInAppBillingService service = helper.service;
        if (service == null) {
            // A missing service becomes a RemoteException, so run reports it as
            // ERROR_REMOTE_EXCEPTION.
            throw new RemoteException();
        }
        Bundle query = new Bundle();
        // Copied because putStringArrayList needs an ArrayList, and the caller's list may be any
        // List.
        query.putStringArrayList(BillingHelper.ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle answer = service.getSkuDetails(BillingHelper.API_VERSION, helper.context.getPackageName(),
                BillingHelper.ITEM_TYPE_INAPP, query);
        int response = BillingHelper.responseCode(answer);
        if (response != BillingHelper.RESPONSE_OK) {
            return new BillingResult(response, "Error refreshing inventory (querying prices of items).");
        }
        // An OK reply without a list is treated as a bad response, not as an empty inventory.
        ArrayList<String> details = answer.getStringArrayList(BillingHelper.DETAILS_LIST);
        if (details == null) {
            return new BillingResult(BillingHelper.ERROR_BAD_RESPONSE, "Bundle returned from getSkuDetails() doesn't contain a details list.");
        }
        // One malformed entry throws JSONException, which fails the whole query with
        // ERROR_BAD_RESPONSE.
        for (String json : details) {
            SkuDetails skuDetails = new SkuDetails(json);
            inventory.skuMap.put(skuDetails.sku, skuDetails);
        }
        return new BillingResult(BillingHelper.RESPONSE_OK, "Inventory refresh successful.");
    }
}
