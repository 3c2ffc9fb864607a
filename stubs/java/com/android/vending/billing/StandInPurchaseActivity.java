/*
 * Stand-in for the Play Store's purchase screen, opened by StandInBillingService's buy intent.
 * It shows nothing and answers at once: paid (RESULT_OK with the purchase data) only for a SKU a
 * test set with StandInBillingService.answerPaidForTest, otherwise cancelled. The manifest
 * declares it (not exported, theme @android:style/Theme.NoDisplay).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.UUID;

public class StandInPurchaseActivity extends Activity {
    static final String EXTRA_SKU = "com.android.vending.billing.standin.SKU";
    static final String EXTRA_PACKAGE = "com.android.vending.billing.standin.PACKAGE";
    static final String EXTRA_PAYLOAD = "com.android.vending.billing.standin.PAYLOAD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String sku = request.getStringExtra(EXTRA_SKU);
        if (StandInBillingService.isPaidForTest(sku)) {
            String token = UUID.randomUUID().toString();
            String purchaseData = "{\"orderId\":" + JSONObject.quote("standin." + token)
                    + ",\"packageName\":" + JSONObject.quote(request.getStringExtra(EXTRA_PACKAGE))
                    + ",\"productId\":" + JSONObject.quote(sku)
                    + ",\"purchaseTime\":" + System.currentTimeMillis()
                    + ",\"purchaseState\":0"
                    + ",\"developerPayload\":" + JSONObject.quote(request.getStringExtra(EXTRA_PAYLOAD))
                    + ",\"purchaseToken\":" + JSONObject.quote(token) + "}";
            // Play signs the purchase data. Here the signature is always empty, so any signature
            // check on it fails.
            setResult(RESULT_OK, new Intent()
                    .putExtra("RESPONSE_CODE", StandInBillingService.RESPONSE_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchaseData)
                    .putExtra("INAPP_DATA_SIGNATURE", ""));
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", StandInBillingService.RESPONSE_USER_CANCELED));
        }
        finish();
    }
}
