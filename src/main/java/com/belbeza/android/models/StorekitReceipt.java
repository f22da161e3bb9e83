/*
 * Wraps a purchase receipt in three forms: the raw JSON text, its Base64 encoding, and a nested
 * object holding the text, its signature and the fields Gson parsed from it. Only the subclass
 * constructor fills these, and the base constructor leaves them null.
 */
package com.belbeza.android.models;

import android.util.Base64;

import com.google.gson.Gson;

public class StorekitReceipt {

	public class StorekitRawReceiptJson{
		public GooglePlayStorekitReceipt.GooglePlayStorekitData ReceiptData;
		public String json;
		public String signature;
	}

	public class StorekitRawReceipt {
		public StorekitRawReceiptJson PayloadObject;
	}

	public StorekitRawReceipt ReceiptObject;
	public int quantity;
	public String receipt;
	public String base64Receipt;

	public StorekitReceipt() {
		// One unit per receipt; the code shown never changes it.
		quantity = 1;
	}

	public static class GooglePlayStorekitReceipt extends StorekitReceipt {

		public class GooglePlayStorekitData {
			public String orderId;
			public String productId;
			public String developerPayload;
			public long purchaseTime;
			public int purchaseState;
			public String purchaseToken;
			public String packageName;
			public boolean autoRenewing;
		}

		public GooglePlayStorekitReceipt(String pReceipt, String pSignature) {
			super();

			Gson gson = new Gson();

			this.ReceiptObject = new StorekitRawReceipt();
			this.ReceiptObject.PayloadObject = new StorekitRawReceiptJson();
			this.ReceiptObject.PayloadObject.json = pReceipt;
			this.ReceiptObject.PayloadObject.signature = pSignature;
			// Malformed JSON makes Gson throw here, out of the constructor; a null pReceipt makes
			// fromJson return null, and the getBytes call below then throws NullPointerException.
			this.ReceiptObject.PayloadObject.ReceiptData = gson.fromJson(pReceipt, GooglePlayStorekitData.class);

			this.receipt = pReceipt;
			// Encodes with the platform default charset, and Base64.DEFAULT wraps lines at 76
			// characters and ends the output with a newline.
			this.base64Receipt = Base64.encodeToString(this.receipt.getBytes(), Base64.DEFAULT);
		}
	}
}
