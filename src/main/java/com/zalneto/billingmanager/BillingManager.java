package com.zalneto.billingmanager;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Connects to the store, loads the details of the in-app products and checks whether one of them
 * is purchased; the listener hears the outcome of the check and of a purchase.
 */
public class BillingManager implements PurchasesUpdatedListener {
    public interface Listener {
        /**
         * success: the store answered; purchased: one of the products is owned.
         */
        void onPurchasesChecked(boolean success, boolean purchased);
        void onPurchased();
    }

    private final BillingClient client;
    private final Listener listener;
    private final String[] productIds;
    private final TreeMap<String, ProductDetails> purchasesList = new TreeMap<>();

    public BillingManager(Context context, String[] productIds, Listener listener) {
        this.listener = listener;
        this.productIds = productIds;
        client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    BillingManager.this.listener.onPurchasesChecked(false, false);
                    return;
                }
                queryProducts();
                client.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        (res, purchases) -> BillingManager.this.listener.onPurchasesChecked(
                                res.getResponseCode() == BillingClient.BillingResponseCode.OK,
                                handlePurchases(purchases)));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryProducts() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds)
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, details) -> {
                    synchronized (purchasesList) {
                        for (ProductDetails d : details)
                            purchasesList.put(d.getProductId(), d);
                    }
                });
    }

    /**
     * Acknowledges new purchases and tells whether one of the products is owned.
     */
    private boolean handlePurchases(List<Purchase> purchases) {
        boolean purchased = false;
        if (purchases != null)
            for (Purchase p : purchases) {
                if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                for (String id : productIds)
                    purchased |= p.getProducts().contains(id);
                if (!p.isAcknowledged())
                    client.acknowledgePurchase(
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                            result -> { });
            }
        return purchased;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && handlePurchases(purchases)) {
            listener.onPurchasesChecked(true, true);
            listener.onPurchased();
        }
    }

    /**
     * The products the store knows, by id; ids it has no details for are absent.
     */
    public TreeMap<String, ProductDetails> getPurchasesList() {
        synchronized (purchasesList) {
            return new TreeMap<>(purchasesList);
        }
    }

    public static String getPrice(ProductDetails details) {
        ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
        return offer != null ? offer.getFormattedPrice() : "";
    }

    public void buyClick(Context context, String productId) {
        ProductDetails details = getPurchasesList().get(productId);
        if (details == null)
            return;
        client.launchBillingFlow((Activity) context, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .build());
    }

    public void destroy() {
        client.endConnection();
    }
}
