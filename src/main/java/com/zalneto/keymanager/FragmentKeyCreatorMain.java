/*
 * Builds the new-key screen as a container with three tabs, for generating, pasting and importing
 * keys, all sharing the same list of existing key names. Each tab is described by a holder that
 * carries its title and icon and creates its fragment only when getFragment is called.
 */
package com.zalneto.keymanager;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalneto.terminalnative.FragmentMultitab;
import com.zalneto.terminalnative.R;

import java.util.ArrayList;

public class FragmentKeyCreatorMain extends FragmentMultitab {
    public static FragmentKeyCreatorMain getInstance(Resources resources, ArrayList<String> keys) {
        FragmentKeyCreatorMain fkc = new FragmentKeyCreatorMain();
        fkc.addTab(new KeyGeneratorHolder(resources, keys));
        fkc.addTab(new KeyPastHolder(resources, keys));
        fkc.addTab(new KeyImportHolder(resources, keys));
        return fkc;
    }

    /**
     * Each holder keeps a reference to the keys list rather than a copy, so its fragment sees the
     * list as it stands when getFragment runs.
     */
    private static class KeyGeneratorHolder extends PagerAdapterHolder {
        private ArrayList<String> keys;

        public KeyGeneratorHolder(Resources resources, ArrayList<String> keys) {
            this.title = resources.getString(R.string.label_generate);
            this.icon = resources.getDrawable(R.drawable.ic_build_48px);
            this.keys = keys;
        }
        /**
         * Each call returns a new fragment instance.
         */
        public Fragment getFragment() {
            return FragmentKeyCreatorGenerate.getInstance(keys);
        }
    }

    private static class KeyPastHolder extends PagerAdapterHolder {
        private ArrayList<String> keys;

        public KeyPastHolder(Resources resources, ArrayList<String> keys) {
            this.title = resources.getString(R.string.label_past);
            this.icon = resources.getDrawable(R.drawable.ic_content_paste_48px);
            this.keys = keys;
        }
        public Fragment getFragment() {
            return FragmentKeyCreatorPast.getInstance(keys);
        }
    }

    private static class KeyImportHolder extends PagerAdapterHolder {
        private ArrayList<String> keys;

        public KeyImportHolder(Resources resources, ArrayList<String> keys) {
            this.title = resources.getString(R.string.label_import);
            this.icon = resources.getDrawable(R.drawable.ic_folder_48px);
            this.keys = keys;
        }
        public Fragment getFragment() {
            return FragmentKeyCreatorImport.getInstance(keys);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState ) {
        setTitle(this.getResources().getString(R.string.label_new_key));
        setSoftBackEnabled(true);
        // The title and back handling are set before the base class builds the tabbed view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
