/*
 * Shows a dialog holding a single EditText and passes the typed text to a caller-supplied listener
 * when Ok is pressed. Callers create it with getInstance and then chain the setters to set the
 * starting value, hint and input kind. The fields those setters fill are read only when
 * onCreateDialog builds the view, so setters must run before the dialog is shown.
 */
package com.zalneto.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class DialogGetString extends DialogFragment {
    public interface OnClickListener {
        void onClick(String val);
    }

    /**
     * The same id is given to every EditText this class builds.
     */
    private static final int viewId = 0x00001001;

    private String header;
    private String msg;
    private OnClickListener listener;
    /**
     * Defaults give single-line plain text with no password masking and an empty starting value
     * and hint.
     */
    private boolean singleline = true;
    private boolean number = false;
    private boolean enterPass = false;
    private String value = "";
    private String hint = "";

    public static DialogGetString getInstance(String header, String msg) {
        DialogGetString d = new DialogGetString();
        d.msg = msg;
        d.header = header;
        return d;
    }

    public DialogGetString setOnClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public DialogGetString setValue(String value) {
        this.value = value;
        return this;
    }

    public DialogGetString setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public DialogGetString setEnterPassword(boolean flag) {
        this.enterPass = flag;
        return this;
    }

    public DialogGetString setNumberInput(boolean flag) {
        this.number = flag;
        return this;
    }

    public DialogGetString setSingleline(boolean flag) {
        this.singleline = flag;
        return this;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot dismiss the dialog, so it closes only through
        // the Ok button.
        this.setCancelable(false);
        // The configured values are plain fields set after construction rather than fragment
        // arguments, and retaining the instance keeps them across configuration changes.
        this.setRetainInstance(true);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText edit = new EditText(getActivity());
        edit.setText(value);
        edit.setHint(hint);

        // setSingleLine is called only when the flag is true, so false leaves the EditText's
        // default behaviour in place.
        if (singleline) edit.setSingleLine(singleline);
        // Number input wins over password input: with both flags set, enterPass is ignored and
        // decimal digits are accepted. When enterPass is false, OR-ing in 0 leaves plain text.
        if (number)
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        else
            edit.setInputType(InputType.TYPE_CLASS_TEXT | (enterPass ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));

        edit.setId(viewId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(edit);
        builder.setMessage(this.msg);
        builder.setTitle(this.header);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With no listener set, pressing Ok still closes the dialog and the text is
                // dropped.
                if(listener != null)
                    listener.onClick(edit.getText().toString());
            }
        });
        return builder.create();
    }
}
