/*
 * Shows the stored keys using the list, adapter and floating button inherited from
 * FragmentKeyManagerTemplate, and refreshes them with showKeys each time the fragment becomes
 * visible. The button gathers the names of the listed keys and opens FragmentKeyCreatorMain with
 * them. Tapping a key works in one of two modes. When a Listener is set, the key name goes to the
 * listener and the fragment goes back. When no Listener is set, a Share/Delete dialog opens
 * instead. Both dialog actions do their file and native work on a worker thread through
 * postThread, then return to the UI thread through postUI to show a result or reload the list.
 */
package com.zalneto.keymanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zalneto.passwordmanager.PasswordManager;
import com.zalneto.sessionmanager.ListHolderTemplate;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;
import com.zalneto.terminalnative.Share;

import java.io.File;
import java.util.ArrayList;

public class FragmentKeyManager extends FragmentKeyManagerTemplate
{
    /**
     * A null listener puts the list in management mode, where a tap opens the Share/Delete menu
     * instead of selecting.
     */
    private Listener listener;

    /**
     * Call this before the fragment is shown to make a tap select a key and close the fragment.
     */
    public void setListener(Listener listener)
    {
        this.listener=listener;
    }
    public static FragmentKeyManager getInstance()
    {
        return new FragmentKeyManager();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setTitle(getResources().getString(R.string.label_key_manager));
        setSoftBackEnabled(true);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The names are read from the holders currently in values, each child cast to
                // String.
                ArrayList<String> keyNames=new ArrayList<>();
                for(ListHolderTemplate holder:values)
                    keyNames.add((String)holder.child);
                ((MainActivity)getActualContext()).showToolFragment(FragmentKeyCreatorMain.getInstance(resources,keyNames));
            }
        });
        list1.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng)
            {
                if(listener!=null)
                {
                    // The listener receives the name at the tapped position, and then the fragment
                    // is left through backToolFragment.
                    listener.onSelect(adapter.get(position));
                    ((MainActivity)getActualContext()).backToolFragment();
                }
                else
                    showMenu(position);

            }
        });

        return view;
    }
    private void showMenu(final int position)
    {
        // The labels are in this order because it must match the which values in the switch: 0 is
        // share, 1 is delete.
        final String[] list=new String[] {resources.getString(R.string.label_share),resources.getString(R.string.label_delete)};
        AlertDialog.Builder ad=new AlertDialog.Builder(getActualContext());
        ad.setItems(list, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0://Поделиться
                    {

                        // The export target is a fixed file named key.pub in the app-private
                        // pubkey directory. Its path is computed on the UI thread before the
                        // worker starts.
                        final String publicPath=getActivity().getDir("pubkey",Context.MODE_PRIVATE).getAbsolutePath()+"/key.pub";
                        postThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The export runs on the worker thread, and its code is held as a
                                // final so the UI runnable can read it.
                                final int result=KeyManager.exportPublicKey(adapter.get(position),publicPath);

                                postUI(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        String err="";
                                        // Zero means success, and only then is the exported file
                                        // attached and sent through Share.
                                        if(result==0)
                                        {
                                            Share share=new Share(getActivity(),"key",".pub");
                                            share.append(new File(publicPath));
                                            share.send(getActivity());
                                        }
                                        else
                                        {
                                            // Each negative code is mapped to a message, and both
                                            // -6 and -3 use FILE_FORMAT_ERROR. A code not listed
                                            // here leaves err empty, so the toast shows no text.
                                            switch (result)
                                            {
                                                case -7:
                                                {
                                                    //PUBKEY_WRITING_ERROR
                                                    err=resources.getString(R.string.PUBKEY_WRITING_ERROR);
                                                    break;
                                                }
                                                case -6:
                                                {
                                                    err=resources.getString(R.string.FILE_FORMAT_ERROR);
                                                    break;

                                                }
                                                case -5:
                                                {
                                                    //PUBKEY_READING_ERROR
                                                    err=resources.getString(R.string.PUBKEY_READING_ERROR);
                                                    break;
                                                }
                                                case -4:
                                                {
                                                    //MULTIPLE_PUBKEYS_NOT_SUPPORTED_ERROR
                                                    err=resources.getString(R.string.MULTIPLE_PUBKEYS_NOT_SUPPORTED_ERROR);
                                                    break;
                                                }
                                                case -3:
                                                {
                                                    err=resources.getString(R.string.FILE_FORMAT_ERROR);
                                                    break;

                                                }
                                                case -2:
                                                {
                                                    err=resources.getString(R.string.FILE_SIGNATURE_ERROR);
                                                    break;
                                                }
                                                case -1:
                                                {
                                                    //CANT_OPEN_FILE_ERROR
                                                    err=resources.getString(R.string.CANT_OPEN_FILE_ERROR);
                                                    break;
                                                }
                                            }
                                            Toast.makeText(getActualContext(),err,Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });

                        break;
                    }
                    case 1://Удалить
                    {
                        ((MainActivity) getActualContext()).executeWithUserRequest(new Runnable() {
                            @Override
                            public void run() {
                                // This runs only after the user accepts the label_delete_key_req
                                // prompt in executeWithUserRequest.
                                postThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The key file and its stored password in the "ssh"
                                        // category are both removed by name. That name is looked
                                        // up from the adapter at deletion time, not when the menu
                                        // opened.
                                        new File(KeyManager.getKeysDir() + "/" + adapter.get(position)).delete();
                                        PasswordManager.deleteKeyPassword("ssh", adapter.get(position));
                                        postUI(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The list is reloaded on the UI thread so the
                                                // deleted key disappears.
                                                showKeys();
                                            }
                                        });
                                    }
                                });
                            }
                        },resources.getString(R.string.label_delete_key_req));
                        break;
                    }
                }
                // The dialog closes right after the choice, while sharing or deletion continues in
                // the background.
                dialog.cancel();
            }
        });
        ad.create();
        ad.show();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // The keys are reloaded each time the fragment is shown again, so that keys added or
        // removed while it was hidden are listed.
        if(!hidden)
            showKeys();
    }

    /**
     * This is the callback for selection mode. It receives the file name of the tapped key.
     */
    public interface Listener
    {
        public void onSelect(String fileName);
    }
}
