/*
 * Sink for Storekit events: createArgs builds the argument map a context expects, and sendEvent
 * delivers an event type with that map or null.
 */
package com.belbeza.android.context;

import android.support.annotation.Nullable;

import com.belbeza.android.models.StorekitProduct;
import com.belbeza.android.models.StorekitPurchaseFailure;

import java.util.Map;

public interface IContext {
    void sendEvent(ContextEventType eventName, @Nullable Map args);
    Map createArgs(@Nullable String error, @Nullable StorekitPurchaseFailure purchaseFailure, @Nullable StorekitProduct[] products);
}
