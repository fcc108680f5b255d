// Stand-in for the store's in-app billing helper library (the store's billing service is not available
// here): the items the user owns, by SKU.
package co.nortevo.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    /**
     * Keeps only purchases, no SKU details.
     */
    final Map<String, Purchase> mPurchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
