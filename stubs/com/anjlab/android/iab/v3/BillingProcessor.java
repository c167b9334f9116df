// Stand-in for the store's in-app billing (the Play Store can't be had here): it never takes a payment,
// so nothing is ever purchased and every purchase answers with an error.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

public class BillingProcessor {

    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(String productId);

        void onBillingError(int errorCode, Throwable error);
    }

    private IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    public boolean isPurchased(String productId) {
        return false;
    }

    public boolean purchase(Activity activity, String productId) {
        handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }
}
