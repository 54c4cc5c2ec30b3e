package com.zalneto.terminalnative;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalneto.billingmanager.BillingManager;

/**
 * Base of the main activity: owns the billing manager and keeps the outcome of the purchase check.
 * SUCCESS_BUY is set when the store answered the check, BUY_STATE when the product is owned.
 */
public abstract class BillingActivity extends AppCompatActivity implements BillingManager.Listener {
    static final String PRODUCT_ID = "terminal_unlock";

    static boolean SUCCESS_BUY = false;
    static boolean BUY_STATE = false;

    private BillingManager billingManager;

    abstract void onPurchasesChecked();
    abstract void onPurchaseComplete();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingManager = new BillingManager(this, new String[]{PRODUCT_ID}, this);
    }

    @Override
    protected void onDestroy() {
        billingManager.destroy();
        super.onDestroy();
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    public void onPurchasesChecked(boolean success, boolean purchased) {
        SUCCESS_BUY = success;
        BUY_STATE = purchased;
        onPurchasesChecked();
    }

    @Override
    public void onPurchased() {
        onPurchaseComplete();
    }
}
