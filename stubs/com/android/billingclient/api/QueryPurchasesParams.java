/*
 * Stand-in for the Play billing client library, which no registry here serves. It is a store
 * with no products and no purchases: every query answers OK with an empty list, so the app
 * stays unpaid. Only the members the app calls are here.
 */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
