/*
 * Pairs Play's raw purchase data with its signature and exposes the purchase token that
 * BillingManager passes when consuming.
 */
package com.belbeza.android.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it: its purchase data JSON and signature.
 */
public class TransactionDetails {

    public static class PurchaseInfo {
        public final String responseData;
        public final String signature;

        PurchaseInfo(String responseData, String signature) {
            this.responseData = responseData;
            this.signature = signature;
        }
    }

    public final PurchaseInfo purchaseInfo;
    public final String purchaseToken;

    /**
     * Package-private, so only the billing package builds these.
     */
    TransactionDetails(String responseData, String signature) throws JSONException {
        purchaseInfo = new PurchaseInfo(responseData, signature);
        // getString throws JSONException when purchaseToken is missing, so no instance exists
        // without a token.
        purchaseToken = new JSONObject(responseData).getString("purchaseToken");
    }
}
