/*
 * Lists purchasable products as tappable rows in a scrolling dialog, each row showing a title and
 * a price, and starts a purchase when a row is tapped. The product ids come from getInstance, and
 * their details are looked up in the map returned by the hosting activity's BillingManager, so the
 * host must be a BillingActivity. A missing manager, a null id array, or ids without details
 * produce no rows, leaving only the title and a Cancel button.
 */
package com.zalneto.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.ProductDetails;
import com.zalneto.billingmanager.BillingManager;
import com.zalneto.terminalnative.BillingActivity;
import com.zalneto.terminalnative.Utils;

import java.util.TreeMap;

public class PurchaseDialog extends DialogFragment {
    public static String PURCHASE_DIALOG_TAG = "purchase_dlg_tag";

    private String header;
    private String[] purchases_id;

    public static PurchaseDialog getInstance(String header, String[] purchases_id) {
        PurchaseDialog pd = new PurchaseDialog();
        pd.header = header;
        pd.purchases_id = purchases_id;
        return pd;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Because it is not cancelable, back presses and outside touches do nothing; within the
        // dialog, only the Cancel button dismisses it, and tapping a row leaves it open.
        this.setCancelable(false);
        final Context context = getActivity();
        // The cast throws ClassCastException if the host activity is not a BillingActivity.
        BillingManager bmanager = ((BillingActivity)context).getBillingManager();
        TreeMap<String, ProductDetails> purchases_list = bmanager != null ? bmanager.getPurchasesList() : null;

        ScrollView sv = new ScrollView((context));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        sv.addView(layout);

        if(bmanager != null && purchases_id != null) {
            for(int i = 0; i < purchases_id.length; ++i){
                final String id = purchases_id[i];
                ProductDetails pr = purchases_list.get(id);
                // Ids missing from the details map are skipped, so an unknown id simply yields no
                // row.
                if(pr != null) {
                    // Each row is a horizontal LinearLayout given the platform button style, so it
                    // looks and reacts like a button while holding two text views. Its height is
                    // set only after addView because its layout params exist only once it has a
                    // parent.
                    LinearLayout button = new LinearLayout(context, null, android.R.attr.buttonStyle);
                    button.setOrientation(LinearLayout.HORIZONTAL);
                    button.setGravity(Gravity.CENTER_VERTICAL);
                    layout.addView(button);
                    button.getLayoutParams().height = Utils.dp_to_px(context, 75);

                    TextView t1 = new TextView(context);
                    t1.setMaxLines(2);
                    // The greedy regex removes everything from the first " (" to the last ")":
                    // "Pro (App)" becomes "Pro", and ": " is then appended.
                    t1.setText(pr.getTitle().replaceAll(" \\(.*\\)", "") + ": ");
                    button.addView(t1);
                    ((LinearLayout.LayoutParams)t1.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams)t1.getLayoutParams()).height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams)t1.getLayoutParams()).weight = 50;

                    TextView t2 = new TextView(context);
                    t2.setText(BillingManager.getPrice(pr) + " ");
                    t2.setSingleLine(true);
                    button.addView(t2);
                    ((LinearLayout.LayoutParams)t2.getLayoutParams()).leftMargin = Utils.dp_to_px(context, 10);
                    ((LinearLayout.LayoutParams)t2.getLayoutParams()).height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams)t2.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    ((LinearLayout.LayoutParams)t2.getLayoutParams()).weight = 1;

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The manager is fetched again at tap time rather than reusing the one
                            // from dialog creation. A null manager makes the tap do nothing.
                            final BillingManager bmanager = ((BillingActivity)context).getBillingManager();
                            if(bmanager != null)
                                bmanager.buyClick(context, id);
                        }
                    });
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(header);

        builder.setView(sv);

        // The empty handler is enough because the AlertDialog closes by itself after a button
        // press.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }
}
