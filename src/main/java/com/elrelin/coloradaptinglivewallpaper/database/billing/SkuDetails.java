/*
 * Parses one store product entry into its product id and price text; malformed JSON throws
 * JSONException.
 */
package com.elrelin.coloradaptinglivewallpaper.database.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store lists it in DETAILS_LIST (a JSON object); price is the store's
 * formatted price text.
 */
public class SkuDetails {
    public final String sku;
    public final String price;

    public SkuDetails(String details) throws JSONException {
        JSONObject json = new JSONObject(details);
        // Missing fields become "" through optString, so an entry without productId is keyed as ""
        // in Inventory.
        sku = json.optString("productId");
        price = json.optString("price");
    }
}
