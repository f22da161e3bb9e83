/*
 * Drives Play's in-app billing for one app. newBillingManager builds it, initialize binds Play's
 * service, and onServiceConnected stores the binder proxy before calling onBillingInitialized, so
 * every query or purchase must wait for that callback. The owned map is the shared cache:
 * loadOwnedPurchasesFromGoogle refills it from Play, handleActivityResult adds each verified new
 * purchase, and consumePurchase removes consumed items, while the getters, isPurchased and
 * isSubscribed only read it. A purchase runs in two halves: purchase or subscribe starts Play's
 * screen and records buyType, then the activity's result must be passed to handleActivityResult,
 * which checks the signature against licenseKey before filing and reporting the purchase.
 */
package com.belbeza.android.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play's in-app billing, API version 3, through the binder service that Play exports.
 * Failures of the queries surface as IllegalStateException; those of purchases and consumption
 * go to IBillingHandler.onBillingError.
 */
public class BillingManager implements ServiceConnection {

    /**
     * onBillingInitialized comes from each onServiceConnected, and onProductPurchased only after
     * the signature check in handleActivityResult. onBillingError receives Play's own response
     * code, RESULT_ERROR for a binder, intent or JSON failure (with the exception as cause), or
     * SIGNATURE_INVALID.
     */
    public interface IBillingHandler {
        void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, @Nullable Throwable error);

        void onBillingInitialized();
    }

    private static final int API_VERSION = 3;
    /**
     * handleActivityResult ignores results with any other request code, so the activity that
     * starts the purchase must forward its onActivityResult unchanged.
     */
    private static final int PURCHASE_REQUEST_CODE = 32459;
    /** Play's BILLING_RESPONSE_RESULT_ERROR. */
    private static final int RESULT_ERROR = 6;
    /**
     * Reported through onBillingError, with no cause, when a returned purchase fails
     * isSignatureValid.
     */
    public static final int SIGNATURE_INVALID = 102;

    private final Context context;
    private final String licenseKey;
    private final IBillingHandler handler;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Only
     * isOneTimePurchaseSupported checks it, so every other query, purchase or consumption made
     * while it is null throws NullPointerException.
     */
    private IInAppBillingService service;
    /** Owned purchases by type ("inapp" or "subs"), then by product id. */
    private final Map<String, Map<String, TransactionDetails>> owned = new HashMap<>();
    /**
     * Set by buy only after Play hands out a buy intent, and read by handleActivityResult to
     * choose the map. It holds a single value, so a second buy started before the first result
     * arrives files the first purchase under the second's type.
     */
    private String buyType = "inapp";

    private BillingManager(Context context, String licenseKey, IBillingHandler handler) {
        this.context = context;
        this.licenseKey = licenseKey;
        this.handler = handler;
        // Both keys exist from construction, so owned.get("inapp") and owned.get("subs") are never
        // null, and loadOwnedPurchasesFromGoogle queries exactly these two types.
        owned.put("inapp", new HashMap<String, TransactionDetails>());
        owned.put("subs", new HashMap<String, TransactionDetails>());
    }

    private static Intent bindIntent() {
        // setPackage makes the intent explicit; Android refuses to bind implicit service intents
        // from API 21 on.
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    public static boolean isIabServiceAvailable(Context context) {
        // The list is empty when no installed service answers the bind action within Play's
        // package.
        return !context.getPackageManager().queryIntentServices(bindIntent(), 0).isEmpty();
    }

    public static BillingManager newBillingManager(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingManager(context, licenseKey, handler);
    }

    /** Binds Play's service; onBillingInitialized follows once it is connected. */
    public void initialize() {
        // BIND_AUTO_CREATE starts Play's service if needed. onServiceConnected then arrives later
        // on the main thread, not within this call.
        context.bindService(bindIntent(), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // asInterface wraps the binder in a proxy that makes each call across processes.
        service = IInAppBillingService.Stub.asInterface(binder);
        handler.onBillingInitialized();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // From here on, calls other than isOneTimePurchaseSupported throw NullPointerException
        // until the service connects again.
        service = null;
    }

    public boolean isOneTimePurchaseSupported() {
        try {
            // Response 0 is Play's OK; not being bound or a failing binder call both give false.
            return service != null && service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp") == 0;
        } catch (RemoteException e) {
            return false;
        }
    }

    private static Bundle checked(Bundle result) {
        // Any nonzero code throws, so callers only ever read the lists of a successful answer.
        int code = result.getInt("RESPONSE_CODE");
        if (code != 0)
            throw new IllegalStateException("Google Play answered " + code);
        return result;
    }

    /** Keeps the purchase data and signature of each owned in-app item and subscription. */
    public void loadOwnedPurchasesFromGoogle() {
        try {
            for (Map.Entry<String, Map<String, TransactionDetails>> kept : owned.entrySet()) {
                // The null continuation token asks Play for its first page of results.
                Bundle result = checked(service.getPurchases(API_VERSION, context.getPackageName(), kept.getKey(), null));
                List<String> items = result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                List<String> data = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Clearing before refilling drops purchases that Play no longer reports. If a
                // later step throws, this type is left only partly filled, while a type refreshed
                // earlier in the loop keeps its new contents.
                kept.getValue().clear();
                // The three lists are parallel: the id, purchase data and signature of one
                // purchase share index i.
                for (int i = 0; i < items.size(); i++)
                    kept.getValue().put(items.get(i), new TransactionDetails(data.get(i), signatures.get(i)));
            }
        } catch (RemoteException | JSONException e) {
            // An IllegalStateException thrown by checked is not caught here and passes through
            // unchanged.
            throw new IllegalStateException(e);
        }
    }

    /** Null when Play doesn't list the id as that type. */
    private SkuDetails getSkuDetails(String productId, String type) {
        Bundle query = new Bundle();
        // putStringArrayList needs an ArrayList, so the immutable singleton list is copied into
        // one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Collections.singletonList(productId)));
        try {
            List<String> details = checked(service.getSkuDetails(API_VERSION, context.getPackageName(), type, query)).getStringArrayList("DETAILS_LIST");
            // Only one id was asked for, so at most the first entry matters.
            return details.isEmpty() ? null : new SkuDetails(details.get(0));
        } catch (RemoteException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        return getSkuDetails(productId, "inapp");
    }

    public SkuDetails getSubscriptionListingDetails(String productId) {
        return getSkuDetails(productId, "subs");
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        // Reads only the cache, so the answer is null until a load or purchase has filled it.
        return owned.get("inapp").get(productId);
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        return owned.get("subs").get(productId);
    }

    public boolean isPurchased(String productId) {
        // Reflects the last load or purchase in this instance, not a fresh query to Play.
        return owned.get("inapp").containsKey(productId);
    }

    public boolean isSubscribed(String productId) {
        return owned.get("subs").containsKey(productId);
    }

    /** Consumes the given token, or the kept one when it is null. */
    public void consumePurchase(String productId, @Nullable String purchaseToken) {
        TransactionDetails kept = owned.get("inapp").get(productId);
        // A token that is given wins over the kept one. When no token is given and none is kept,
        // null is sent on to Play.
        if (purchaseToken == null && kept != null)
            purchaseToken = kept.purchaseToken;
        try {
            int code = service.consumePurchase(API_VERSION, context.getPackageName(), purchaseToken);
            // Only success removes the kept entry, and it removes the product's entry even when
            // the token that was consumed came from the caller.
            if (code == 0)
                owned.get("inapp").remove(productId);
            else
                handler.onBillingError(code, null);
        } catch (RemoteException e) {
            // A failing binder call is reported as RESULT_ERROR, with the RemoteException as
            // cause.
            handler.onBillingError(RESULT_ERROR, e);
        }
    }

    public void purchase(Activity activity, String productId) {
        buy(activity, productId, "inapp");
    }

    public void subscribe(Activity activity, String productId) {
        buy(activity, productId, "subs");
    }

    /** Starts Play's purchase screen for a result, which comes back through handleActivityResult. */
    private void buy(Activity activity, String productId, String type) {
        try {
            // The trailing null is the developer payload, which is left unset.
            Bundle result = service.getBuyIntent(API_VERSION, context.getPackageName(), productId, type, null);
            int code = result.getInt("RESPONSE_CODE");
            if (code != 0) {
                handler.onBillingError(code, null);
                return;
            }
            // Set only after the request succeeded, so a refused request leaves the previous type
            // in place.
            buyType = type;
            PendingIntent buyIntent = result.getParcelable("BUY_INTENT");
            // Play's screen answers through the activity's onActivityResult with
            // PURCHASE_REQUEST_CODE. The empty fill-in intent and the zero flags leave Play's
            // intent as it is.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            handler.onBillingError(RESULT_ERROR, e);
        }
    }

    /** Takes the result of Play's purchase screen; other request codes are not its own. */
    public void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE)
            return;
        // Missing data counts as RESULT_ERROR, while a missing RESPONSE_CODE extra counts as 0.
        // For example, RESULT_CANCELED with RESPONSE_CODE 1 reaches onBillingError(1, null).
        int code = data == null ? RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || code != 0) {
            handler.onBillingError(code, null);
            return;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // The signature is checked before the JSON is parsed, so nothing unverified reaches the
        // cache.
        if (!isSignatureValid(purchaseData, signature)) {
            handler.onBillingError(SIGNATURE_INVALID, null);
            return;
        }
        try {
            // The product id comes from the signed data, not from the id that buy asked for.
            String productId = new JSONObject(purchaseData).getString("productId");
            TransactionDetails details = new TransactionDetails(purchaseData, signature);
            owned.get(buyType).put(productId, details);
            handler.onProductPurchased(productId, details);
        } catch (JSONException e) {
            // Reached when verified data lacks productId or purchaseToken.
            handler.onBillingError(RESULT_ERROR, e);
        }
    }

    /** licenseKey is the app's base64 X.509 RSA public key; a key, data or signature that can't be read fails. */
    private boolean isSignatureValid(String purchaseData, String signature) {
        try {
            // SHA1withRSA is the scheme Play uses to sign purchase data.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The public key is decoded again on every call; nothing is cached.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT))));
            // The exact UTF-8 bytes of the string are verified, so any change to purchaseData
            // breaks the match.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure counts as invalid, including null purchaseData or signature and base64
            // that can't be read.
            return false;
        }
    }
}
