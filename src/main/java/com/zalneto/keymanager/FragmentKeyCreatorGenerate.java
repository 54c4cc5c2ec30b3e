/*
 * Lets the user pick a key type, length, name and password, checks the form, and generates the key
 * on a background thread. The type spinner's position chooses both the lengths offered in the
 * length spinner and the KeyManager generator, so the order of types in the layout's spinner must
 * match cases 0 to 3. Generation runs through postThread, and its integer result comes back
 * through postUI: 0 leaves the screen, and any other value shows an error toast. The keys list
 * given to getInstance holds the existing names used in the duplicate check.
 */
package com.zalneto.keymanager;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.zalneto.terminalnative.FragmentTemplate;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

import java.util.ArrayList;

public class FragmentKeyCreatorGenerate extends FragmentTemplate {
    /**
     * Id and label of the single action-bar item that starts generation.
     */
    private static final int ID_CREAT_KEY = 0;
    private static final String LABEL_CREAT_KEY = "OK";

    private Spinner spinnerType;
    private EditText editName;
    private Spinner spinnerLength;
    private EditText editPassword1;
    private EditText editPassword2;

    /**
     * Length choices for each key type are kept as strings for the spinner adapter and parsed back
     * to int in generateKey. The four arrays match type positions 0 to 3.
     */
    private String[] keyLengthsRsa = new String[] {"1024", "2048", "4096"};
    private String[] keyLengthsDsa = new String[] {"1024", "2048", "4096"};
    private String[] keyLengthsEc = new String[] {"256", "384", "512"};
    private String[] keyLengthsEd = new String[] {"256"};
    /**
     * RSA lengths are shown until setUpKeyLengthSpinner first runs.
     */
    private String[] keyLengthCurrent = keyLengthsRsa;
    private ArrayList<String> keys;
    private Resources resources;

    public static FragmentKeyCreatorGenerate getInstance(ArrayList<String> keys) {
        FragmentKeyCreatorGenerate fkg = new FragmentKeyCreatorGenerate();
        fkg.keys = keys;
        return fkg;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState ) {
        // keys is set only through getInstance, so retaining the instance keeps it across
        // configuration changes.
        setRetainInstance(true);

        resources = getResources();
        setSoftBackEnabled(true);
        View view = inflater.inflate(R.layout.fragment_key_creator_generate, container, false);
        spinnerType = view.findViewById(R.id.spinnerType);
        editName = view.findViewById(R.id.editName);
        spinnerLength = view.findViewById(R.id.spinnerLength);
        editPassword1 = view.findViewById(R.id.editPassword1);
        editPassword2 = view.findViewById(R.id.editPassword2);

        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setUpKeyLengthSpinner(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Fills the length spinner for the initial type at once, without waiting for the selection
        // callback.
        setUpKeyLengthSpinner(spinnerType.getSelectedItemPosition());
        setHasOptionsMenu(true);

        return view;
    }

    private void setUpKeyLengthSpinner(int position){
        // A position outside 0 to 3 leaves keyLengthCurrent unchanged, so the previous list is
        // shown again.
        switch(position) {
            case 0: keyLengthCurrent = keyLengthsRsa; break;
            case 1: keyLengthCurrent = keyLengthsDsa; break;
            case 2: keyLengthCurrent = keyLengthsEc; break;
            case 3: keyLengthCurrent = keyLengthsEd; break;
        }
        spinnerLength.setSelection(0);
        // Installing a new adapter resets the spinner to its first entry, so switching to EC shows
        // 256.
        spinnerLength.setAdapter(getSpinnerAdapter(keyLengthCurrent));
    }

    private SpinnerAdapter getSpinnerAdapter(String[] data) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActualContext(), android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items already in the menu, so getItem(0) is always the OK item
        // added here.
        menu.clear();
        menu.add(1,  ID_CREAT_KEY, 1, LABEL_CREAT_KEY);
        MenuItem item = menu.getItem(0);
        item.setTitle(LABEL_CREAT_KEY);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case ID_CREAT_KEY: {
                generateKey();
                return true;
            }
            default:
                return(super.onOptionsItemSelected(item));
        }
    }

    private int toInt(String val) {
        try {
            return Integer.parseInt(val);
        }
        catch(Exception e) {
            return -1;
        }
    }

    private void generateKey() {
        String error_string = "";
        String name = editName.getText().toString();
        // Each failed check appends its message and a newline, so several problems appear together
        // in one toast; an empty name plus mismatched passwords gives two lines.
        if(name.isEmpty()) error_string += resources.getString(R.string.label_empty_name) + "\n";
        if(name.contains("/")) error_string += resources.getString(R.string.label_wrong_name) + "\n";
        // Names are compared exactly, so a difference in case is not a duplicate.
        for(String n : keys) {
            if(n.equals(name))
                error_string += resources.getString(R.string.label_name_is_exists) + "\n";
        }
        String password = editPassword1.getText().toString();
        if(password.isEmpty()) error_string += resources.getString(R.string.label_empty_password) + "\n";
        String password2 = editPassword2.getText().toString();
        if(!password2.equals(password)) error_string += resources.getString(R.string.label_passwords_are_not_equals) + "\n";
        // The length is read from the list for the current type at the length spinner's selected
        // position, before the error check runs.
        int length = Integer.parseInt(keyLengthCurrent[spinnerLength.getSelectedItemPosition()]);
        final int type = spinnerType.getSelectedItemPosition();
        if(!error_string.isEmpty()) {
            Toast.makeText(getActualContext(), error_string, Toast.LENGTH_LONG).show();
            return;
        }

        // name, password and length are never reassigned, so the anonymous Runnable can capture
        // them.
        postThread(new Runnable() {
            @Override
            public void run() {
                final int result;
                switch(type) {
                    case 0: result = KeyManager.generateRSA(name, password, "", length, 3); break;
                    case 1: result = KeyManager.generateDSA(name, password, "", length); break;
                    case 2: result = KeyManager.generateEC(name, password, "", length); break;
                    // Ed generation takes no length; its only entry is 256.
                    case 3: result = KeyManager.generateED(name, password, ""); break;
                    // -64 matches none of the mapped codes below, so an unknown type ends in the
                    // unknown-error message.
                    default: result = -64; break;
                }
                postUI(new Runnable() {
                    @Override
                    public void run() {
                        String message = "";
                        // On 0 the screen is left through MainActivity.backToolFragment; every
                        // nonzero code becomes a toast.
                        if(result == 0) {
                            ((MainActivity)getActualContext()).backToolFragment();
                        }
                        else {
                            // Any code without a case here, including the -64 above, shows
                            // UNKNOWN_ERROR.
                            switch(result) {
                                case -1: message = resources.getString(R.string.KEY_INIT_ERROR); break;
                                case -2: message = resources.getString(R.string.KEYGEN_INIT_ERROR); break;
                                case -3: message = resources.getString(R.string.KEY_GENERATION_ERROR); break;
                                case -32: message = resources.getString(R.string.SALT_GENERATION_ERROR); break;
                                case -33: message = resources.getString(R.string.PRIVKEY_WRITE_ERROR); break;
                                case -48: message = resources.getString(R.string.KDF_ERROR); break;
                                case -49: message = resources.getString(R.string.ENCRYPTION_ERROR); break;
                                default: message = resources.getString(R.string.UNKNOWN_ERROR);
                            }
                            Toast.makeText(getActualContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }
}
