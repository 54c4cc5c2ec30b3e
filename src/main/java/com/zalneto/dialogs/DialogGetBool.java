/*
 * Shows a non-cancelable yes/no alert with a title and message and reports the answer as a boolean
 * to an optional listener. getInstance stores the texts in fields, setOnClickListener attaches the
 * callback, and onCreateDialog builds the alert from both, with button labels taken from string
 * resources.
 */
package com.zalneto.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zalneto.terminalnative.R;

public class DialogGetBool extends DialogFragment { // dialog that lets user select yes or no
    private String msg; // message
    private String header;
    public static interface OnClickListener{ // listener for yes/no click
        void onClick(boolean value);
    }
    private OnClickListener listener;

    /**
     * The texts are kept in fields rather than fragment arguments, so they carry over
     * configuration changes only because onCreate retains the instance.
     */
    public static DialogGetBool getInstance(String header,String msg){ // returns instance with msg
        DialogGetBool dialog= new DialogGetBool();
        dialog.msg=msg;
        dialog.header=header;
        return dialog;
    }
    public DialogGetBool setOnClickListener(OnClickListener listener){ // set click listener, returns this dialog
        this.listener=listener;
        return this;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps are ignored, so the dialog closes only through one of its
        // two buttons.
        setCancelable(false);
        // Retaining the instance keeps msg, header and the listener across configuration changes.
        setRetainInstance(true);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Resources resources=getResources();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setTitle(header);
        alertDialogBuilder.setPositiveButton(resources.getText(R.string.label_yes),
                new DialogInterface.OnClickListener() { // yes button
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener a click just closes the alert.
                        if (listener != null) {
                            listener.onClick(true); // calls dialog listener
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton(resources.getText(R.string.label_no),
                new DialogInterface.OnClickListener() { // no button
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(false); // calls dialog listener
                        }
                    }
                });
        return alertDialogBuilder.create();
    }
}
