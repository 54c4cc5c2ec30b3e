/*
 * Stand-in for the Play billing client library, which no registry here serves. It is a store
 * with no products and no purchases: every query answers OK with an empty list, so the app
 * stays unpaid. Only the members the app calls are here.
 */
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId, title;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String title, String formattedPrice) {
        this.productId = productId;
        this.title = title;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
