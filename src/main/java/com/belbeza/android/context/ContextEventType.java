package com.belbeza.android.context;

//Enum values are used in the UnityContext
public enum ContextEventType {
    /**
     * Gson writes these by name, so renaming a value changes the events Unity receives.
     */
    OnInitializeSuccess,
    OnInitializeFail,
    OnPurchaseSuccess,
    OnPurchaseFail,
    OnProductsRetrieved
}
