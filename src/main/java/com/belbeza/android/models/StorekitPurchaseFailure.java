/*
 * Lists the reasons a purchase can fail. Each constant's Gson name is the string form of its
 * getValue number, so "4" deserializes to UserCancelled.
 */
package com.belbeza.android.models;

import com.google.gson.annotations.SerializedName;

public enum StorekitPurchaseFailure {
	@SerializedName("0") PurchasingUnavailable(0),
	@SerializedName("1") ExistingPurchasePending(1),
	@SerializedName("2") ProductUnavailable(2),
	@SerializedName("3") SignatureInvalid(3),
	@SerializedName("4") UserCancelled(4),
	@SerializedName("5") PaymentDeclined(5),
	@SerializedName("6") Unknown(6);

    private final int value;
    public int getValue() { return value; }
    private StorekitPurchaseFailure(int value) { this.value = value; }
}
