/*
 * Connects Google Play billing to an event context and reports outcomes as events sent through
 * that context rather than as return values. initialize creates the context by reflection, checks
 * that billing is available and builds the shared static BillingManager with this object as its
 * handler. When the manager calls onBillingInitialized, the product cache is refreshed, purchases
 * are unlocked and success is sent. purchaseProduct then looks up the product and launches
 * StorekitActivity, which drives the purchase through the same static manager. The outcome comes
 * back through onProductPurchased or onBillingError.
 */
package com.belbeza.android;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbeza.android.context.ContextEventType;
import com.belbeza.android.context.IContext;
import com.belbeza.android.google.BillingManager;
import com.belbeza.android.google.SkuDetails;
import com.belbeza.android.google.TransactionDetails;
import com.belbeza.android.models.StorekitProduct;
import com.belbeza.android.models.StorekitProduct.StorekitProductType;
import com.belbeza.android.models.StorekitPurchaseFailure;
import com.belbeza.android.models.StorekitReceipt;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Storekit implements BillingManager.IBillingHandler{

    /**
     * Assigned in initialize from the contexttype name; every event below is sent through it.
     */
    private IContext context;
    private List<String> productList = new ArrayList<>();
    /**
     * Static so StorekitActivity can reach it to start the purchase and pass back its activity
     * result; assigned only when the billing service is available.
     */
    public static BillingManager manager;
    /**
     * Becomes true only after onBillingInitialized has refreshed the product cache without
     * throwing; until then purchaseProduct reports PurchasingUnavailable.
     */
    private boolean readyToPurchase = false;

    /**
     * productList is split on commas without trimming: "a,b" gives ["a","b"], and "a, b" gives
     * ["a"," b"]. contexttype is a simple class name in com.belbeza.android.context, such as
     * "UnityContext".
     */
    public void initialize(String productList, String licenseKey, String contexttype) {

        try
        {
            //load products separated by comma
            this.productList = Arrays.asList(productList.split(","));

            //Use reflection to create the context class
            try
            {
                // The class needs an accessible no-argument constructor and must implement
                // IContext; any failure here, including a failed cast, is rethrown as
                // IllegalArgumentException with a fixed message.
                context = (IContext)Class.forName("com.belbeza.android.context." + contexttype).newInstance();
            }
            catch (Exception ex) {
                throw new IllegalArgumentException("Context class not found!");
            }

            // When billing is unavailable no manager is built and readyToPurchase stays false.
            if (!BillingManager.isIabServiceAvailable(UnityPlayer.currentActivity)) {
                context.sendEvent(ContextEventType.OnInitializeFail, context.createArgs("IAP Billing unavailable, Android Market outdated", StorekitPurchaseFailure.PurchasingUnavailable, null));
            }
            else
            {
                // The manager reports back to this object through the handler callbacks below;
                // initialization success is sent from onBillingInitialized, not from this method.
                manager = BillingManager.newBillingManager(UnityPlayer.currentActivity, licenseKey, this);
                manager.initialize();
            }

        }
        catch(Exception e)
        {
            context.sendEvent(ContextEventType.OnInitializeFail, context.createArgs( e.getMessage(), StorekitPurchaseFailure.Unknown, null));
        }
    }

    public void purchaseProduct(String productId, int quantity) {

        // Built before anything can fail so every failure event carries the requested id, even
        // when no listing exists for it.
        StorekitProduct[] failedProducts = new StorekitProduct[]{ new StorekitProduct(productId) };
        try
        {
            // Both checks are needed: the manager must support one-time purchases, and
            // onBillingInitialized must have completed.
            if (manager.isOneTimePurchaseSupported() && readyToPurchase) {
                //The "quantity" parameter is ignored here.
                SkuDetails productDetails = getProductOrSubscriptionDetails(productId);

                // Null means the id matched neither an in-app listing nor a subscription listing.
                if (productDetails == null) {
                    context.sendEvent(ContextEventType.OnPurchaseFail, context.createArgs("Product was not found.", StorekitPurchaseFailure.ProductUnavailable, failedProducts));
                }
                else
                {
                    //Display activity to run purchase on top of
                    Intent intent = new Intent(UnityPlayer.currentActivity, StorekitActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("productId", productId);
                    // StorekitActivity reads this to choose subscribe over purchase; success is
                    // reported later through onProductPurchased, not here.
                    intent.putExtra("isSubscription", productDetails.isSubscription);
                    UnityPlayer.currentActivity.startActivity(intent);
                }
            }
            else
            {
                context.sendEvent(ContextEventType.OnPurchaseFail, context.createArgs("Purchase not supported or Billing not initialized.", StorekitPurchaseFailure.PurchasingUnavailable, failedProducts));
            }
        }
        catch(Exception e)
        {
            context.sendEvent(ContextEventType.OnPurchaseFail, context.createArgs("Error during purchase: " + e.getMessage(), StorekitPurchaseFailure.Unknown, failedProducts));
        }
    }

    /**
     * Queries every configured id twice, first as an in-app product typed Consumable and then as a
     * subscription, and sends all matches in one OnProductsRetrieved event, so an id listed in
     * both appears twice. For example, ids "coins,vip" where only vip has a subscription listing
     * yield one product, from the second loop.
     */
    private void refreshProductCache()
    {

        manager.loadOwnedPurchasesFromGoogle();

        List<StorekitProduct> foundProducts = new ArrayList<>();

        for(String productId: productList)
        {
            SkuDetails googleProduct = manager.getPurchaseListingDetails(productId);
            if(googleProduct != null)
            {
                TransactionDetails transaction = manager.getPurchaseTransactionDetails(productId);

                StorekitReceipt receipt = null;

                if(transaction != null)
                    receipt = new StorekitReceipt.GooglePlayStorekitReceipt(transaction.purchaseInfo.responseData, transaction.purchaseInfo.signature);

                StorekitProduct product = new StorekitProduct(googleProduct.title, googleProduct.description, googleProduct.currency, googleProduct.priceText, productId, receipt, StorekitProductType.Consumable);
                foundProducts.add(product);

                // An already owned in-app product is consumed with no token and announced as
                // OnPurchaseSuccess, one event per product, ahead of OnProductsRetrieved.
                if(manager.isPurchased(productId))
                {
                    manager.consumePurchase(productId, null);
                    context.sendEvent(ContextEventType.OnPurchaseSuccess, context.createArgs(null, null, new StorekitProduct[]{ product }));
                }
            }
        }

        for(String productId: productList)
        {
            SkuDetails googleProduct = manager.getSubscriptionListingDetails(productId);
            if(googleProduct != null)
            {
                TransactionDetails transaction = manager.getSubscriptionTransactionDetails(productId);

                StorekitReceipt receipt = null;

                // A subscription receipt is attached only when a transaction exists and the
                // manager reports the id as subscribed; otherwise the receipt is null.
                if(transaction != null)
                    if (manager.isSubscribed(productId))
                        receipt = new StorekitReceipt.GooglePlayStorekitReceipt(transaction.purchaseInfo.responseData, transaction.purchaseInfo.signature);

                StorekitProduct product = new StorekitProduct(googleProduct.title, googleProduct.description, googleProduct.currency, googleProduct.priceText, productId, receipt, StorekitProductType.Subscription);
                foundProducts.add(product);
            }
        }

        // Sent even when nothing matched, carrying an empty array.
        context.sendEvent(ContextEventType.OnProductsRetrieved, context.createArgs(null, null, foundProducts.toArray(new StorekitProduct[0])));
    }

    @Override
    public void onBillingInitialized() {
        try
        {
            refreshProductCache();
            // Set after the refresh so that, if it throws, purchases stay blocked and
            // OnInitializeFail is sent with a null reason.
            readyToPurchase = true;
            context.sendEvent(ContextEventType.OnInitializeSuccess, null);
        }
        catch(Exception e)
        {
            context.sendEvent(ContextEventType.OnInitializeFail, context.createArgs(e.getMessage(), null, null));
        }
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

        StorekitPurchaseFailure reasonCode = null;

        // Codes 1, 7 and SIGNATURE_INVALID map to a failure reason; any other code sends
        // OnPurchaseFail with a null reason. Products are null in every case.
        switch(errorCode)
        {
            case 1:
                reasonCode = StorekitPurchaseFailure.UserCancelled;
                break;
            case 7:
                reasonCode = StorekitPurchaseFailure.ExistingPurchasePending;
                break;
            case BillingManager.SIGNATURE_INVALID:
                reasonCode = StorekitPurchaseFailure.SignatureInvalid;
        }

        context.sendEvent(ContextEventType.OnPurchaseFail, context.createArgs(error != null ? error.getMessage() : "No error message available." , reasonCode, null));
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

        try
        {

            // The in-app listing is tried before the subscription listing, and the product type
            // sent below follows the isSubscription flag of whichever matched.
            SkuDetails productDetails = getProductOrSubscriptionDetails(productId);

            // Only non-subscriptions are consumed, using the purchase token from details.
            if(!productDetails.isSubscription) {
                manager.consumePurchase(productId, details.purchaseToken);
            }

            StorekitReceipt receipt = null;

            // Without transaction details the success event carries a null receipt.
            if(details != null) {
                receipt = new StorekitReceipt.GooglePlayStorekitReceipt(details.purchaseInfo.responseData, details.purchaseInfo.signature);
            }

            context.sendEvent(ContextEventType.OnPurchaseSuccess, context.createArgs(null, null, new StorekitProduct[]{
                    new StorekitProduct(productDetails.title, productDetails.description, productDetails.currency, productDetails.priceText, productId, receipt, productDetails.isSubscription ? StorekitProductType.Subscription : StorekitProductType.Consumable)
            }));
        }
        catch(Exception e)
        {
            // Any exception from the lookup, the consumption or building the event becomes
            // OnPurchaseFail with reason Unknown and no products.
            context.sendEvent(ContextEventType.OnPurchaseFail, context.createArgs( e.getMessage(),StorekitPurchaseFailure.Unknown, null));
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        //Unused
    }

    /**
     * Returns the in-app listing when present, otherwise the subscription listing, otherwise null;
     * the in-app listing wins when both exist.
     */
    private SkuDetails getProductOrSubscriptionDetails(String productId)
    {
        SkuDetails productDetails = manager.getPurchaseListingDetails(productId);
        if(productDetails == null)
            productDetails = manager.getSubscriptionListingDetails(productId);

        return productDetails;
    }
}
