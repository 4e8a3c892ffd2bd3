/*
 * Bridges Unity game code to Google Play Billing for one-time in-app products. Unity sends string
 * commands through InvokeNativeMethod to load product details, check readiness, start a purchase
 * or consume a bought item, and results come back asynchronously through the BillingClient
 * listener methods, which report to Unity with InvokeNativeCallback. A successful product-details
 * load stores the details and then queries existing purchases, so owned items are restored right
 * after loading. Bought items are kept by order id in a static map until Unity asks to complete
 * them, and the purchase flow can only start for products whose details were loaded first.
 */
package com.calnolin.rsplugin;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSStoreManager extends RSPlugin implements
        PurchasesUpdatedListener,
        PurchasesResponseListener,
        ProductDetailsResponseListener,
        BillingClientStateListener,
        AcknowledgePurchaseResponseListener {

    /**
     * Product details keyed by product id; filled in onProductDetailsResponse and read when a
     * purchase is requested, so a purchase of an id that was never loaded does nothing.
     */
    static Map<String, ProductDetails> skuDetailsList = new HashMap<>();
    /**
     * Purchased but not yet consumed items keyed by order id; filled by both purchase callbacks,
     * searched on ITEM_ALREADY_OWNED and emptied entry by entry when consumption returns. Both
     * maps are static, so they are shared by every instance of this class.
     */
    static Map<String, Purchase> purchasedItems = new HashMap<>();

    String kRSStoreManager = "RSStoreManager";

    /**
     * Command names accepted in InvokeNativeMethod; any other method string is ignored.
     */
    String kRSS_Native_LoadProducts = "kLoadProducts";
    String kRSS_Native_IsPurchasable = "kIsPurchasable";
    String kRSS_Native_Purchase = "kProductPurchase";
    String kRSS_Native_CompletePurchase = "kCompletePurchase";

    /**
     * Callback names passed to InvokeNativeCallback to report results to the Unity side.
     */
    String kRSS_Native_CanPurchase = "kCanPurchase";
    String kRSS_Native_CanNotPurchase = "kCanNotPurchase";
    String kRSS_Native_ProductsLoaded = "kProductsLoaded";
    String kRSS_Native_ProductsNotLoaded = "kProductsNotLoaded";
    String kRSS_Native_ProductPurchased = "kProductPurchased";
    String kRSS_Native_ProductPurchasePending = "kProductPurchasePending";
    String kRSS_Native_ProductNotPurchased = "kProductNotPurchased";
    String kRSS_Native_ProductRestored = "kProductRestored";
    String kRSS_Native_ProductNotRestored = "kProductNotRestored";

    BillingClient billingClient = null;

    /**
     * Product id of the latest purchase request; the ITEM_ALREADY_OWNED branch of
     * onPurchasesUpdated uses it to find the owned purchase again.
     */
    String purchasingPack = "";

    /**
     * Creates the client once and then starts a connection on every call, so reconnecting reuses
     * the same client and listeners. UnityPlayer.currentActivity must already exist when this
     * runs.
     */
    void SetUpInappBilling()
    {
        if (billingClient == null)
        {
            // This object is registered as the purchase listener, so every purchase flow result
            // arrives in onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }

        //setup a connection with google play store
        //observer callbacks if setup success or not success
        billingClient.startConnection(this);
    }

    @Override
    public void onCreate(Application application) {
    }

    @Override
    public void init()
    {
        // Billing is connected here rather than in onCreate, because the client is built from the
        // current Unity activity.
        SetUpInappBilling();
    }

    @Override
    public void InvokeNativeMethod(String method, String message)
    {
        try {
            // The message is JSON with a "products" array of ids, for example
            // {"products":["coins","gems"]} builds two INAPP entries. Malformed JSON throws
            // JSONException, which is caught below, and no callback is sent to Unity.
            if (method.equals(kRSS_Native_LoadProducts))
            {
                List<QueryProductDetailsParams.Product> list = new ArrayList<>();

                JSONObject json = new JSONObject(message);
                JSONArray productArray = json.getJSONArray("products");
                for(int x = 0; x < productArray.length() ; x++)
                {
                    list.add(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productArray.getString(x))
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(list)
                                .build();

                // The answer arrives in onProductDetailsResponse, because this object is passed as
                // the listener.
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
            }
            else if (method.equals(kRSS_Native_IsPurchasable))
            {
                // Only CONNECTED counts as ready; the other three states all report
                // kCanNotPurchase.
                switch (billingClient.getConnectionState()) {
                    case BillingClient.ConnectionState.CONNECTING:
                    case BillingClient.ConnectionState.DISCONNECTED:
                    case BillingClient.ConnectionState.CLOSED:
                        InvokeNativeCallback(kRSS_Native_CanNotPurchase);
                        break;
                    case BillingClient.ConnectionState.CONNECTED:
                        InvokeNativeCallback(kRSS_Native_CanPurchase);
                        break;
                }
            }
            else if (method.equals(kRSS_Native_Purchase))
            {
                // Saved before the lookup, so it is kept even when the id has no loaded details
                // and no flow starts.
                purchasingPack = message;
                if(skuDetailsList.containsKey(message))
                {
                    ProductDetails productDetails = skuDetailsList.get(message);
                    if (productDetails.getProductType() == BillingClient.ProductType.SUBS)
                    {
                        // For a subscription the first offer listed is used, and its token is
                        // required by the billing flow.
                        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

                        List<BillingFlowParams.ProductDetailsParams> listProductDetailsParams = new ArrayList<>();
                        listProductDetailsParams.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(productDetails)
                                    // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                    // for a list of offers that are available to the user
                                    .setOfferToken(offerToken)
                                    .build()
                        );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(listProductDetailsParams)
                                .build();

                        billingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
                    }
                    else
                    {
                        // One-time products need no offer token, only the product details.
                        List<BillingFlowParams.ProductDetailsParams> listProductDetailsParams = new ArrayList<>();
                        listProductDetailsParams.add(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(productDetails)
                                        .build()
                        );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(listProductDetailsParams)
                                .build();

                        // The purchase result is delivered to onPurchasesUpdated, not returned
                        // here.
                        billingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
                    }
                }
            }
            else if (method.equals(kRSS_Native_CompletePurchase))
            {
                // The message must be the order id (sent to Unity as "transactionIdentifier"),
                // because purchasedItems is keyed by order id; an unknown id does nothing.
                if(purchasedItems.containsKey(message))
                {
                    Purchase purchase = purchasedItems.get(message);
                    //to consume -> one time purchases
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // The purchase leaves the map on either result, so a failed consume is not
                    // retried from here unless purchases are queried again.
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                //Handle the success of the consume operation.
                                purchasedItems.remove(purchase.getOrderId());
                            }
                            else
                                purchasedItems.remove(purchase.getOrderId());
                        }
                    };

                    // Consuming lets a one-time product be bought again.
                    billingClient.consumeAsync(consumeParams, listener);
                }
            }
        }
        catch (JSONException e) {
            // Errors are only printed, so Unity gets no callback for a bad message.
            e.printStackTrace();
        }
    }

    @Override
    public String FetchDataFromNative(String method, String message)
    {
        // No synchronous queries are supported; every method gets an empty string.
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void Destroy()
    {}

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

    }

    @Override
    public void onBillingServiceDisconnected() {
        // On a lost connection Unity is told purchases are unavailable, and a new connection is
        // started at once with the existing client.
        InvokeNativeCallback(kRSS_Native_CanNotPurchase);
        SetUpInappBilling();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        InvokeNativeCallback(kRSS_Native_CanPurchase);
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {

        try {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                // One JSON object keyed by product id, not an array, so a duplicate id keeps the
                // last entry.
                JSONObject productDetailsArray = new JSONObject();
                for(ProductDetails pd : list)
                {
                    // Caching the details here is what later allows the Purchase command to launch
                    // a flow for this id.
                    skuDetailsList.put(pd.getProductId(), pd);
                    JSONObject json = new JSONObject();
                    json.put("productId", pd.getProductId());
                    // Price is in micros, so 1990000 micros becomes 1.99; the float cast comes
                    // before the division so the fraction is kept.
                    json.put("price", (float)pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000);
                    json.put("priceLocale", pd.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    json.put("localCurrency", pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                    productDetailsArray.put(pd.getProductId(), json);
                }

                // Products are reported before purchases are restored, so Unity has the catalogue
                // before any kProductPurchased callback from the restore.
                InvokeNativeCallback(kRSS_Native_ProductsLoaded, productDetailsArray);
                //restore purchases
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                // Restores owned one-time items; the result arrives in onQueryPurchasesResponse.
                billingClient.queryPurchasesAsync(queryPurchasesParams, this);
            }
            else
                InvokeNativeCallback(kRSS_Native_ProductsNotLoaded);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        try{

            // A non-OK result or a null list sends nothing back to Unity.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                    list != null) {
                for (Purchase purchase : list) {

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                        // Kept so a later Complete command with this order id can consume it; a
                        // repeated order id replaces the earlier entry.
                        purchasedItems.put(purchase.getOrderId(), purchase);

                        JSONObject json = new JSONObject();
                        // The raw purchase JSON is Base64 encoded with flag 0 (Base64.DEFAULT) and
                        // sent with the signature, so the receiving side can verify it.
                        json.put("receipt", Base64.encodeToString(purchase.getOriginalJson().getBytes(), 0));
                        json.put("transactionIdentifier", purchase.getOrderId());
                        json.put("productIdentifier", purchase.getProducts().get(0));
                        json.put("signature", purchase.getSignature());
                        InvokeNativeCallback(kRSS_Native_ProductPurchased, json);

                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        // Acknowledges the purchase; the answer goes to
                        // onAcknowledgePurchaseResponse, which does nothing with it.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                    }
                    else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    {
                        // Pending purchases are reported but not stored, so they cannot be
                        // completed until a later query or update reports them as purchased.
                        JSONObject json = new JSONObject();
                        json.put("productIdentifier", purchase.getProducts().get(0));
                        InvokeNativeCallback(kRSS_Native_ProductPurchasePending, json);
                    }
                    else {
                        JSONObject json = new JSONObject();
                        json.put("state", "canceled");
                        json.put("error", billingResult.getDebugMessage());
                        InvokeNativeCallback(kRSS_Native_ProductsNotLoaded, json);
                    }
                }
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the results of launchBillingFlow and handles each purchase the same way as
     * onQueryPurchasesResponse. An OK code with a null list matches none of the first three
     * branches and is reported as "failed".
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        try{

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        list != null) {
                for (Purchase purchase : list) {

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                        // Stored by order id so the Complete command can find it; Unity receives
                        // that id as "transactionIdentifier".
                        purchasedItems.put(purchase.getOrderId(), purchase);

                        JSONObject json = new JSONObject();
                        json.put("receipt", Base64.encodeToString(purchase.getOriginalJson().getBytes(), 0));
                        json.put("transactionIdentifier", purchase.getOrderId());
                        json.put("productIdentifier", purchase.getProducts().get(0));
                        json.put("signature", purchase.getSignature());
                        InvokeNativeCallback(kRSS_Native_ProductPurchased, json);

                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                    }
                    else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    {
                        JSONObject json = new JSONObject();
                        json.put("productIdentifier", purchase.getProducts().get(0));
                        InvokeNativeCallback(kRSS_Native_ProductPurchasePending, json);
                    }
                    else {
                        JSONObject json = new JSONObject();
                        json.put("state", "canceled");
                        json.put("error", billingResult.getDebugMessage());
                        InvokeNativeCallback(kRSS_Native_ProductNotPurchased, json);
                    }
                }
            }
            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                // A cancel by the user is reported with state "canceled" to tell it apart from the
                // "failed" cases below.
                JSONObject json = new JSONObject();
                json.put("state", "canceled");
                json.put("error", billingResult.getDebugMessage());
                InvokeNativeCallback(kRSS_Native_ProductNotPurchased, json);
            }
            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                // Play reports the item as already owned, so the cached purchase for
                // purchasingPack is searched to report it again.
                Purchase purchase = null;

                if (purchasedItems.size() > 0)
                {
                    for (String key : purchasedItems.keySet())
                    {
                        Purchase purchase1 = purchasedItems.get(key);
                        // Only the first product of each purchase is compared, and the first match
                        // ends the search.
                        if (purchase1.getProducts().get(0).equals(purchasingPack))
                        {
                            purchase = purchase1;
                            break;
                        }
                    }
                }

                // If the item is found it is re-sent as a normal purchase and acknowledged again,
                // so Unity can complete it.
                if (purchase != null)
                {
                    JSONObject json = new JSONObject();
                    json.put("receipt", Base64.encodeToString(purchase.getOriginalJson().getBytes(), 0));
                    json.put("transactionIdentifier", purchase.getOrderId());
                    json.put("productIdentifier", purchase.getProducts().get(0));
                    json.put("signature", purchase.getSignature());
                    InvokeNativeCallback(kRSS_Native_ProductPurchased, json);

                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                }
                else {
                    // The item is owned but was never cached here, for example when purchases were
                    // not restored yet, so it is reported as "failed".
                    JSONObject json = new JSONObject();
                    json.put("state", "failed");
                    json.put("error", billingResult.getDebugMessage());
                    InvokeNativeCallback(kRSS_Native_ProductNotPurchased, json);
                }
            }
            else {
                // Every other response code is reported with the billing debug message as the
                // error.
                JSONObject json = new JSONObject();
                json.put("state", "failed");
                json.put("error", billingResult.getDebugMessage());
                InvokeNativeCallback(kRSS_Native_ProductNotPurchased, json);
            }
        }
        catch (JSONException e) {
            // A JSON error is only printed, so the callback for that purchase may never reach
            // Unity.
            e.printStackTrace();
        }
    }
}
