/*
 * Holds one store product's details, its purchase receipt and its type. Gson maps the type's JSON
 * strings "0" and "2" to the enum constants, and getValue returns the same number as an int.
 */
package com.belbeza.android.models;

import com.google.gson.annotations.SerializedName;

public class StorekitProduct {
	public enum StorekitProductType {
		@SerializedName("0") Consumable(0),
		@SerializedName("2") Subscription(2);

	    private final int value;
	    public int getValue() { return value; }
	    private StorekitProductType(int value) { this.value = value; }
	}

	public String ProductId;
	public String Title;
	public String Description;
	public String Currency;
	public String Price;
	public StorekitReceipt Receipt;
	public StorekitProductType Type;


	/**
	 * Sets only the id, so every other field, including Type and Receipt, stays null until
	 * assigned.
	 */
	public StorekitProduct(String pProductId) {
		this.ProductId = pProductId;
	}

	public StorekitProduct(String pTitle, String pDescription, String pCurrency, String pPrice, String pProductId, StorekitReceipt pReceipt, StorekitProductType pType) {
		this.Title = pTitle;
		this.Description = pDescription;
		this.Currency = pCurrency;
		this.Price = pPrice;
		this.ProductId = pProductId;
		this.Receipt = pReceipt;
		this.Type = pType;
	}
}
