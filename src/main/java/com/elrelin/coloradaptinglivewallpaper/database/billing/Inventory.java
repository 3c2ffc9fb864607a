/*
 * Holds the store's listed products keyed by SKU. InventoryQueryWorker fills it and callers read
 * it through getSkuDetails.
 */
package com.elrelin.coloradaptinglivewallpaper.database.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products that an inventory query returned, by SKU.
 */
public class Inventory {
    /**
     * Keyed by each product's productId. A repeated id keeps the later entry, and an entry without
     * an id is stored under "".
     */
    public final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

    /** Null when the store did not list this SKU. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
