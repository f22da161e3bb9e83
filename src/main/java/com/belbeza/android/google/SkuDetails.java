/*
 * Exposes the title, description, currency, price text and type of one listed product, each read
 * once at construction.
 */
package com.belbeza.android.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as Google Play lists it, read from Play's SKU details JSON.
 */
public class SkuDetails {

    public final String title;
    public final String description;
    public final String currency;
    public final String priceText;
    public final boolean isSubscription;

    public SkuDetails(String json) throws JSONException {
        JSONObject source = new JSONObject(json);
        // optString doesn't throw for missing keys; only JSON that can't be parsed fails the
        // constructor.
        title = source.optString("title");
        description = source.optString("description");
        currency = source.optString("price_currency_code");
        priceText = source.optString("price");
        // True only for the exact type "subs".
        isSubscription = "subs".equals(source.optString("type"));
    }
}
