/*
 * Delivers Storekit events to Unity. createArgs packs the error, failure reason and products into
 * a map. sendEvent wraps the type and map in a ContextEvent, serializes it with Gson and sends the
 * JSON string to the NativeEvent method of the NativeStorekit object.
 */
package com.belbeza.android.context;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.belbeza.android.models.StorekitProduct;
import com.belbeza.android.models.StorekitPurchaseFailure;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class UnityContext implements IContext {

    private static final String UNITY_GAME_OBJECT = "NativeStorekit";
    private static final String UNITY_METHOD = "NativeEvent";
    private Gson gson = new Gson();

    @Override
    public void sendEvent(ContextEventType eventName, @Nullable Map args) {
        ContextEvent ctx = new ContextEvent(eventName, args);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, gson.toJson(ctx));
    }

    @Override
    public Map<String, Object> createArgs(@Nullable String error, @Nullable StorekitPurchaseFailure purchaseFailure, @Nullable StorekitProduct[] products) {

        HashMap<String, Object> args = new HashMap<>();
        // All three keys are always put into the map, including when their values are null.
        args.put("Error", error);
        args.put("PurchaseFailureReason", purchaseFailure);
        args.put("StorekitProducts", products);

        return args;
    }
}
