/*
 * Shows a message dialog with one button that cannot be dismissed any other way, and calls an
 * optional listener when that button is pressed. Callers build it with getInstance and may chain
 * setOnClickListener before showing it; the header and message are read only in onCreateDialog.
 */
package com.zalneto.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DialogInfo extends DialogFragment {
    public interface OnClickListener {
        void onClick();
    }

    private String header;
    private String msg;
    private OnClickListener listener;

    public DialogInfo setOnClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public static DialogInfo getInstance(String header, String msg) {
        DialogInfo d = new DialogInfo();
        d.msg = msg;
        d.header = header;
        return d;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
        this.setRetainInstance(true);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(this.header);
        builder.setMessage(this.msg);
        // The only button is a positive button labelled Cancel; pressing it notifies the listener
        // if one was set, and the dialog closes.
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null)
                    listener.onClick();
            }
        });
        return builder.create();
    }
}
