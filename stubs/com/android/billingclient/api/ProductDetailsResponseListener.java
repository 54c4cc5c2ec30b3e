/*
 * Stand-in for the Play billing client library, which no registry here serves. It is a store
 * with no products and no purchases: every query answers OK with an empty list, so the app
 * stays unpaid. Only the members the app calls are here.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails);
}
