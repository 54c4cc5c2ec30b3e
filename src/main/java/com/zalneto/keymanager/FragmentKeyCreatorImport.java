/*
 * Opens the activity's file importer, targeting the keys directory, whenever this fragment is the
 * active tab of its tab container. Each imported file is checked by asking KeyManager to export
 * its public key. A nonzero result deletes the copied file and shows a wrong-format toast, while
 * zero leaves the screen through backToolFragment. The importer is opened when the view is created
 * and again each time the fragment is shown.
 */
package com.zalneto.keymanager;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalneto.terminalnative.FragmentMultitab;
import com.zalneto.terminalnative.FragmentTemplate;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

import java.io.File;
import java.util.ArrayList;

public class FragmentKeyCreatorImport extends FragmentTemplate {
    private ArrayList<String> keys;
    private Resources resources;

    public static FragmentKeyCreatorImport getInstance(ArrayList<String> keys) {
        FragmentKeyCreatorImport fkci = new FragmentKeyCreatorImport();
        fkci.keys = keys;
        return fkci;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again reopens the importer, so returning to this tab asks for a
        // file each time.
        if (!hidden) {
            openFileManager();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState ) {
        setRetainInstance(true);

        resources = getResources();
        setSoftBackEnabled(true);
        View view = inflater.inflate(R.layout.fragment_key_creator_import, container, false);

        openFileManager();

        return view;
    }

    private void openFileManager() {
        Fragment parent = getParentFragment();
        // The importer opens only inside a FragmentMultitab whose active tab is an import
        // fragment, so creating this page while another tab is active does not start it.
        if(parent instanceof FragmentMultitab) {
            Fragment activeTab = ((FragmentMultitab) parent).getActiveTabFrag();
            if(activeTab != null && activeTab instanceof FragmentKeyCreatorImport) {
                ((MainActivity)getActualContext()).importFile(KeyManager.getKeysDir(), new MainActivity.OnFileImportListener() {
                    @Override
                    public void onFileImport(String path) {
                        // Only the file name is passed, not the full path. A nonzero return is
                        // treated as a file that is not a valid key.
                        if(KeyManager.exportPublicKey(new File(path).getName(), "") != 0) {
                            (new File(path)).delete();
                            // The toast and navigation go through postUI so they run on the UI
                            // thread, whatever thread calls onFileImport.
                            postUI(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActualContext(), resources.getString(R.string.label_wrong_key_file_format), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        else {
                            postUI(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)getActualContext()).backToolFragment();
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
