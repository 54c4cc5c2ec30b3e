package com.zalneto.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Pick-one-item dialog. Clicking an item dismisses it and reports that item's position in list.
 */
public class DialogMenu extends DialogFragment {
    private String[] list; // list of the message to get the index of
    private String header=null;
    public static interface OnClickListener{ // listener for item click
        void onClick(int index);
    }
    private OnClickListener listener;
    public static DialogMenu getInstance(){ // returns instance without header, items come with setValues
        return getInstance(null,null);
    }
    public static DialogMenu getInstance(String[] list){ // returns instance without header
        return getInstance(null,list);
    }
    /**
     * header may be null, in which case no title is set.
     */
    public static DialogMenu getInstance(String header,String[] list){ //returns instance with header
        DialogMenu dialog= new DialogMenu();
        dialog.list=list;
        dialog.header=header;
        return dialog;
    }
    public DialogMenu setValues(String[] list){ // set the items, returns this dialog
        this.list=list;
        return this;
    }
    public DialogMenu setOnClickListener(OnClickListener listener){ // set click listener, returns this dialog
        this.listener=listener;
        return this;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Retaining the instance keeps list, header and listener across configuration changes,
        // since none are saved in arguments.
        setRetainInstance(true);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        if(header!=null){
            alertDialogBuilder.setTitle(header);
        }
        alertDialogBuilder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // which is the 0-based index into list, in the order given to getInstance.
                    listener.onClick(which); // calls dialog listener
                }
            }
        });
        return alertDialogBuilder.create();
    }
}
