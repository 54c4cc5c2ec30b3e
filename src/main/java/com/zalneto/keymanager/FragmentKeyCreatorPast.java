/*
 * Takes a key name and pasted key data, writes the data as a file in the KeyManager keys
 * directory, and then uses KeyManager.exportPublicKey as a format check. If that check returns
 * nonzero, the file is deleted. The list of existing key names comes in through getInstance and is
 * read only by saveKey, which refuses a name already in it. The "OK" menu item created in
 * onCreateOptionsMenu is the only trigger for saveKey. Once a write is attempted, whether it
 * succeeds or fails, the fragment goes back through MainActivity.backToolFragment; a refused name
 * leaves the screen open.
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
import android.widget.EditText;
import android.widget.Toast;

import com.zalneto.terminalnative.FragmentTemplate;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class FragmentKeyCreatorPast extends FragmentTemplate
{
    private EditText editName,
                     editData;
    private Resources resources;
    /**
     * Holds the existing key names and is set only by getInstance, not from arguments.
     */
    private ArrayList<String> keys;


    /**
     * This is the menu item id that onOptionsItemSelected matches to run saveKey.
     */
    private static final int ID_CREAT_KEY=0;
    private static final String LABEL_CREAT_KEY="OK";
    public static FragmentKeyCreatorPast getInstance(ArrayList<String> keys)
    {
        FragmentKeyCreatorPast fragment=new FragmentKeyCreatorPast();
        fragment.keys=keys;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The instance is retained so that keys, which no Bundle carries, survives a configuration
        // change.
        setRetainInstance(true);

        resources=getResources();
        setSoftBackEnabled(true);

        View view = inflater.inflate(R.layout.fragment_key_creator_past, container, false);
        editName = view.findViewById(R.id.editName);
        editData = view.findViewById(R.id.editKeyData);
        setHasOptionsMenu(true);
        return view;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first removes items that other fragments added, so "OK" is the only item shown.
        menu.clear();
        menu.add(1, ID_CREAT_KEY, 1, LABEL_CREAT_KEY);
        MenuItem mi=menu.getItem(0);
        mi.setTitle(LABEL_CREAT_KEY);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu,inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case ID_CREAT_KEY:
            {
                saveKey();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveKey()
    {
        String name=editName.getText().toString();
        String KeyData=editData.getText().toString();
        // A listed name is refused, so no saved key is overwritten.
        if(keys.contains(name))
        {
            Toast.makeText(getActualContext(),resources.getString(R.string.label_name_is_exists),Toast.LENGTH_LONG).show();
            return;
        }
        FileOutputStream fos=null;
        OutputStreamWriter osw=null;
        BufferedWriter bw=null;
        // The file name is the key name exactly as typed, placed under the keys directory.
        String path=KeyManager.getKeysDir()+"/"+name;
        try
        {
            {
                // FileOutputStream creates the file or truncates an existing one, and a failure
                // here jumps to the IOException handler.
                fos=new FileOutputStream(path);
                osw=new OutputStreamWriter(fos);
                bw=new BufferedWriter(osw);

                bw.write(KeyData,0,KeyData.length());
                // the key file is validated from disk, so the buffered data must be written out first
                bw.flush();
                // The check is given the key name and an empty path. Any nonzero return is treated
                // as a wrong key format.
                if(KeyManager.exportPublicKey(name,"")!=0)
                {
                    Toast.makeText(getActualContext(),resources.getString(R.string.label_wrong_key_file_format),Toast.LENGTH_LONG).show();
                    // The rejected file is removed so that nothing unusable stays in the keys
                    // directory.
                    new File(path).delete();
                }
            }
        }
        catch (IOException e)
        {
            // This handler catches IOException from opening, writing or flushing. Because none of
            // those paths delete the file, it can stay partly written.
            Toast.makeText(getActualContext(),resources.getString(R.string.label_error_while_writing_key),Toast.LENGTH_LONG).show();
        }
        finally
        {
            // Each close has its own try so that a failure on one stream does not skip closing the
            // others. Closing bw first also closes the streams it wraps.
            try
            {
                if(bw!=null)
                    bw.close();
            }
            catch (IOException e)
            {
            }
            try
            {
                if(osw!=null)
                    osw.close();
            }
            catch (IOException e)
            {
            }
            try
            {
                if(fos!=null)
                    fos.close();
            }
            catch (IOException e)
            {
            }
        }
        ((MainActivity)getActualContext()).backToolFragment();
    }


}
