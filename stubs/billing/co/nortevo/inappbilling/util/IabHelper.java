// Stand-in for the store's in-app billing helper library and the store's billing service behind it
// (neither is available here). It answers unpaid: setup succeeds, the user owns nothing, and every
// purchase flow ends with "item unavailable". Only a test's own call to addPurchase makes an item
// owned; consuming it removes it. Results are given to the listener before the call returns.
package co.nortevo.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The store's record of owned items, shared by all helpers like the user's store account. */
    private static final Inventory sOwned = new Inventory();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key is ignored, so no purchase signature is ever checked, unlike the library helper,
     * which verifies each purchase against it.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the user now owns this purchase. No app code calls it. */
    public static void addPurchase(Purchase purchase) {
        sOwned.mPurchases.put(purchase.getSku(), purchase);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        inventory.mPurchases.putAll(sOwned.mPurchases);
        listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean owned = sOwned.mPurchases.remove(purchase.getSku()) != null;
        listener.onConsumeFinished(purchase, owned ? new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku())
            : new IabResult(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku), null);
    }

    /** No purchase flow waits for an activity result here, so no result is handled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Empty here, while the library unbinds from the billing service.
     */
    public void dispose() {
    }
}
