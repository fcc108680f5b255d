// Stand-in for the store's in-app billing helper library (the store's billing service is not available
// here): an owned item as the store reports it.
package co.nortevo.inappbilling.util;

public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final String mOriginalJson;

    /**
     * SKU and order id are given directly; the library parses them from the JSON.
     */
    public Purchase(String sku, String orderId, String originalJson) {
        mSku = sku;
        mOrderId = orderId;
        mOriginalJson = originalJson;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
