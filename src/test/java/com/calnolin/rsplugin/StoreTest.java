/*
 * Checks RSStoreManager with no Play Store. The real billing client's requests fail or report
 * unavailable, so tests call the store's listener methods directly with BillingResults,
 * ProductDetails and Purchases they build, then read the answers printed for Unity. The product
 * list and owned purchases are static on RSStoreManager, so they are cleared before each test. The
 * store is then created and the looper idled, so the connection answer is already printed when a
 * test starts.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** No Play Store here: the real client answers unavailable, and tests play the store's answers. */
public class StoreTest extends PluginHost {
    static final String STORE = RSStoreManager.class.getName();
    /**
     * Purchase reads purchaseState 4 as pending and other values as purchased, so PURCHASED and
     * PENDING take the two different paths.
     */
    static final String PURCHASED = "{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseState\":0,\"purchaseToken\":\"token1\"}";
    static final String PENDING = "{\"orderId\":\"GPA.2\",\"productId\":\"coins_500\",\"purchaseState\":4,\"purchaseToken\":\"token2\"}";
    RSStoreManager store;

    @Before
    public void createStore() {
        RSStoreManager.skuDetailsList.clear();
        RSStoreManager.purchasedItems.clear();
        manager.CreateNativePlugin(STORE);
        store = (RSStoreManager) manager.GetPlugin(STORE);
        idle();
    }

    static BillingResult result(int code) {
        // The debug message only makes failures easier to read.
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    static ProductDetails product(String id) {
        String json = "{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"Coins\",\"name\":\"Coins\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"1,99 €\"}}";
        // ReflectionHelpers calls the constructor that parses this JSON; priceAmountMicros 1990000
        // / 1000000 gives the expected price 1.99.
        return ReflectionHelpers.callConstructor(ProductDetails.class, ClassParameter.from(String.class, json));
    }

    @Test
    public void connectionReportsAndReconnects() throws Exception {
        // Right after creation one kCanPurchase is expected, while asking with kIsPurchasable
        // answers kCanNotPurchase.
        assertEquals(1, answers("kCanPurchase").size());
        manager.SendMessageToNative(STORE, "kIsPurchasable", "");
        assertEquals(1, answers("kCanNotPurchase").size());
        store.onBillingServiceDisconnected();
        assertEquals(2, answers("kCanNotPurchase").size());
        // One step only: Robolectric's unbindService reports a disconnect, which Android does not,
        // so idling would reconnect without end.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The one task that runs is expected to reconnect and print another kCanPurchase.
        assertTrue(answers("kCanPurchase").size() > 1);
    }

    @Test
    public void productsLoadThenOwnedPurchasesAreRestored() throws Exception {
        manager.SendMessageToNative(STORE, "kLoadProducts", "{\"products\":[\"coins_100\"]}");
        idle();
        // With no store the real product query is expected to answer kProductsNotLoaded once; the
        // test then hands in the details itself.
        assertEquals(1, answers("kProductsNotLoaded").size());

        store.onProductDetailsResponse(result(BillingResponseCode.OK), List.of(product("coins_100")));
        JSONObject loaded = answer("kProductsLoaded").getJSONObject("coins_100");
        assertEquals(1.99, loaded.getDouble("price"), 0.0001);
        assertEquals("1,99 €", loaded.getString("priceLocale"));
        assertEquals("EUR", loaded.getString("localCurrency"));

        store.onQueryPurchasesResponse(result(BillingResponseCode.OK),
                List.of(new Purchase(PURCHASED, "sig1"), new Purchase(PENDING, "sig2")));
        assertEquals("GPA.1", answer("kProductPurchased").getString("transactionIdentifier"));
        assertEquals("coins_500", answer("kProductPurchasePending").getString("productIdentifier"));
        // Only the purchased entry is kept, keyed by orderId; the pending one is reported but not
        // stored.
        assertEquals(List.of("GPA.1"), List.copyOf(RSStoreManager.purchasedItems.keySet()));
    }

    @Test
    public void purchaseLaunchesOnlyForALoadedProduct() throws Exception {
        manager.SendMessageToNative(STORE, "kProductPurchase", "coins_100");
        idle();
        // A product not yet loaded gets no answer at all, not even kProductNotPurchased.
        assertTrue(answers("kProductNotPurchased").isEmpty());
        store.onProductDetailsResponse(result(BillingResponseCode.OK), List.of(product("coins_100")));
        manager.SendMessageToNative(STORE, "kProductPurchase", "coins_100");
        idle();
        // The flow was launched: with no Play Store the client answers it as failed.
        assertEquals("failed", answer("kProductNotPurchased").getString("state"));
    }

    @Test
    public void purchaseUpdatesAnswerUnity() throws Exception {
        store.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(new Purchase(PURCHASED, "sig1")));
        JSONObject purchased = answer("kProductPurchased");
        // The receipt is the purchase's original JSON in Base64.
        assertEquals(PURCHASED, new String(Base64.decode(purchased.getString("receipt"), Base64.DEFAULT)));
        assertEquals("GPA.1", purchased.getString("transactionIdentifier"));
        assertEquals("coins_100", purchased.getString("productIdentifier"));
        assertEquals("sig1", purchased.getString("signature"));

        store.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(new Purchase(PENDING, "sig2")));
        assertEquals("coins_500", answer("kProductPurchasePending").getString("productIdentifier"));

        // A cancel comes with a null purchase list and maps to state "canceled".
        store.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertEquals("canceled", answer("kProductNotPurchased").getString("state"));
    }

    @Test
    public void alreadyOwnedFindsTheRequestedPurchase() throws Exception {
        store.onQueryPurchasesResponse(result(BillingResponseCode.OK), List.of(new Purchase(PURCHASED, "sig1")));
        manager.SendMessageToNative(STORE, "kProductPurchase", "coins_500");
        store.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        // coins_500 is not among the owned purchases, so ITEM_ALREADY_OWNED for it is reported as
        // a failure.
        assertEquals("failed", answer("kProductNotPurchased").getString("state"));

        manager.SendMessageToNative(STORE, "kProductPurchase", "coins_100");
        store.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        // coins_100 is owned, so ITEM_ALREADY_OWNED reports it as purchased; the first
        // kProductPurchased came from the restore above.
        assertEquals(2, answers("kProductPurchased").size());

        store.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        // Any other error code is expected to add a kProductNotPurchased.
        assertEquals(2, answers("kProductNotPurchased").size());
    }

    @Test
    public void completeConsumesAndForgetsThePurchase() throws Exception {
        store.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(new Purchase(PURCHASED, "sig1")));
        manager.SendMessageToNative(STORE, "kCompletePurchase", "GPA.9");
        idle();
        // An unknown order id leaves the owned purchase in place.
        assertTrue(RSStoreManager.purchasedItems.containsKey("GPA.1"));
        manager.SendMessageToNative(STORE, "kCompletePurchase", "GPA.1");
        idle();
        // Completing the right order id removes it from purchasedItems once the looper has run.
        assertFalse(RSStoreManager.purchasedItems.containsKey("GPA.1"));
    }
}
