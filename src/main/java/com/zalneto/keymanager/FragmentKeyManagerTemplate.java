/*
 * Lists the names of the files in one directory as key rows, each drawn with a key icon tinted for
 * the current theme. onCreateView loads the icon, inflates the layout, connects MyListAdapter to
 * the shared values list and then fills it through showKeys. getDirectory picks the folder and can
 * be overridden. The fragment asks to be retained, so values outlives view recreation, and
 * showKeys clears it before each refill.
 */
package com.zalneto.keymanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalneto.sessionmanager.ListAdapterTemplate;
import com.zalneto.sessionmanager.ListHolderTemplate;
import com.zalneto.terminalnative.FragmentTemplate;
import com.zalneto.terminalnative.R;
import com.zalneto.terminalnative.Vals;

import java.io.File;
import java.util.ArrayList;

public class FragmentKeyManagerTemplate extends FragmentTemplate {					
	protected FloatingActionButton fab;	
	protected ListView list1;	
    protected ArrayList<ListHolderTemplate> values = new ArrayList<>();	
	protected MyListAdapter adapter;	
	private Drawable iconKey;
	protected Resources resources;		
    protected String[] keys;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {				
        this.setRetainInstance(true);        
        resources = this.getActualContext().getResources();	
        iconKey = resources.getDrawable(R.drawable.key);
        // Theme 0 and theme 1 each get their own tint; any other theme value leaves the drawable
        // untinted.
        switch (Vals.theme) {
            case 0:
                iconKey.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                break;
            case 1:
                iconKey.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                break;
        }
        View rootView = inflater.inflate(R.layout.fragment_key_manager, container, false);        
		list1 = rootView.findViewById(R.id.list1);
		fab = rootView.findViewById(R.id.fab);
        
		// The adapter is given the same values list the fragment holds, so changes made through it
		// show in both.
		adapter = new MyListAdapter(getActualContext(), values);		
		list1.setAdapter(adapter);
        
        showKeys();
		
        return rootView;
    }	
    	     
    /**
     * The folder whose files are listed.
     */
    protected String getDirectory() {
        // Valid only after KeyManager has been constructed; before that this is null, and new
        // File(null) in showKeys throws.
        return KeyManager.getKeysDir();
    }

    protected void showKeys() {
		adapter.clear();		
		
		File file = new File(getDirectory());
		// list() gives bare names, not paths, in no set order, and returns null when the directory
		// is missing or unreadable, so the folder must exist before this runs.
		String[] keyFiles = file.list();
	
		for (int i = 0; i < keyFiles.length; i++) {
			adapter.add(keyFiles[i]);
		}
		
		adapter.notifyDataSetChanged();	
	} 
	
    protected class MyListAdapter extends ListAdapterTemplate {
		private ArrayList<ListHolderTemplate> values;
		
		public MyListAdapter(Context context, ArrayList<ListHolderTemplate> values) {
			super(context, values);
			this.values = values;
			
			addLeftIcon();
			addHeader();
		}

		@Override
		public String get(int position) {
			return (String) super.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row gets the same shared drawable, set on its holder before the base class
			// draws the row.
			super.getHolder(position).leftIcon = iconKey;				
			return super.getView(position, convertView, parent);
		}
		
		public void set(int position, String val) {
			values.set(position, new ListHolderTemplate(null, new String[]{val}, val));
			super.notifyDataSetChanged();
		}	
		
		public void remove(int position) {
			values.remove(position);
			super.notifyDataSetChanged();
		}
			
		public void add(String val) {
			// The name is both the single displayed text and the stored item that get() casts back
			// to String.
			super.add(new String[]{val}, val);
			super.notifyDataSetChanged();
		}
	}
}
