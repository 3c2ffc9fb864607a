/*
 * Stand-in for the Play Store's in-app billing service (a store service: not rebuilt, and not
 * served here). It answers database.billing.BillingHelper in this process, always as unpaid:
 * billing is supported for in-app items, every SKU asked for is listed with the price "n/a", and
 * every purchase is refused as ITEM_UNAVAILABLE (4). Nothing in the app, a start script or a
 * setting can change that; only a test's own call answerPaidForTest(sku) makes purchases of that
 * SKU go through StandInPurchaseActivity and come back paid, and resetForTest() undoes it.
 * The manifest declares it with the action ACTION_BIND.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StandInBillingService extends Service {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    static final int RESPONSE_ITEM_UNAVAILABLE = 4;

    private static final Set<String> paidSkusForTest = Collections.synchronizedSet(new HashSet<String>());

    /** For tests only: purchases of this SKU are answered as paid until resetForTest(). */
    public static void answerPaidForTest(String sku) {
        paidSkusForTest.add(sku);
    }

    /** For tests only: every purchase is answered as unpaid again. */
    public static void resetForTest() {
        paidSkusForTest.clear();
    }

    static boolean isPaidForTest(String sku) {
        return paidSkusForTest.contains(sku);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return (apiVersion >= 3 && "inapp".equals(type)) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    // Play's entries also carry description, price_amount_micros and
                    // price_currency_code. These hold only productId, type, price and title.
                    details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type)
                            + ",\"price\":\"n/a\",\"title\":" + JSONObject.quote(sku) + "}");
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESPONSE_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            if (!isPaidForTest(sku)) {
                answer.putInt("RESPONSE_CODE", RESPONSE_ITEM_UNAVAILABLE);
                return answer;
            }
            Intent purchase = new Intent(StandInBillingService.this, StandInPurchaseActivity.class)
                    .putExtra(StandInPurchaseActivity.EXTRA_SKU, sku)
                    .putExtra(StandInPurchaseActivity.EXTRA_PACKAGE, packageName)
                    .putExtra(StandInPurchaseActivity.EXTRA_PAYLOAD, developerPayload);
            answer.putInt("RESPONSE_CODE", RESPONSE_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, purchase,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
