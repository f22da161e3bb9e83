/*
 * Stand-in for Google Play's billing service. It sells nothing: whoever starts it hands in its
 * catalogue (Play's SKU details JSON, each of type "inapp" or "subs"), and nothing is owned except
 * what a test's own call to markOwned marks owned. Play's purchase screen is not rebuilt: its
 * BUY_INTENT leads nowhere. It cannot sign, so owned purchases carry a signature that does not
 * verify.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GooglePlayBillingStandIn extends IInAppBillingService.Stub {

    private final Context context;
    private final List<JSONObject> catalogue = new ArrayList<>();
    /** Purchase token by product id. */
    private final Map<String, String> owned = new LinkedHashMap<>();

    public GooglePlayBillingStandIn(Context context, String... skuDetails) {
        this.context = context;
        try {
            for (String sku : skuDetails)
                catalogue.add(new JSONObject(sku));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void markOwned(String productId) {
        owned.put(productId, UUID.randomUUID().toString());
    }

    private boolean listed(String productId, String type) {
        for (JSONObject sku : catalogue)
            if (sku.optString("productId").equals(productId) && sku.optString("type").equals(type))
                return true;
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0 whatever the API version or type, whereas Play answers 3, billing unavailable,
        // for an API version it does not support.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (JSONObject sku : catalogue)
            if (sku.optString("type").equals(type) && skusBundle.getStringArrayList("ITEM_ID_LIST").contains(sku.optString("productId")))
                details.add(sku.toString());
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 0);
        if (!owned.containsKey(sku))
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is returned, so every owned
        // item comes in one page, where Play may split them.
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            if (!listed(purchase.getKey(), type))
                continue;
            items.add(purchase.getKey());
            // purchaseTime is the time of each getPurchases call, not a fixed time of purchase as
            // Play gives.
            data.add("{\"orderId\":\"" + purchase.getValue() + "\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + purchase.getKey()
                    + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"" + purchase.getValue() + "\"}");
            signatures.add("unsigned");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // 8: Play's "item not owned".
        return owned.values().remove(purchaseToken) ? 0 : 8;
    }
}
