/*
 * Parses the store's purchase JSON into the order id, product id and purchase token. The
 * constructor throws JSONException when the text is not a JSON object.
 */
package com.elrelin.coloradaptinglivewallpaper.database.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store returns it in INAPP_PURCHASE_DATA (a JSON object).
 */
public class Purchase {
    public final String orderId;
    public final String sku;
    public final String purchaseToken;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        // optString gives "" for a missing field, so these fields are never null.
        orderId = json.optString("orderId");
        // The JSON key is productId, kept here as sku.
        sku = json.optString("productId");
        purchaseToken = json.optString("purchaseToken");
    }
}
