/*
 * Enumerates four purchase states: successful, canceled, refunded and expired subscription.
 */
package com.belbeza.android.google;

public enum PurchaseState {
    PurchasedSuccessfully,
    Canceled,
    Refunded,
    SubscriptionExpired
}
