/*
 * Shows a settings screen for creating or editing a connection profile (local, SSH or telnet) and
 * hands the result to an OnSetupSessionListener. The outer fragment only supplies a plain
 * container with a fixed id and a title, then adds or re-attaches the inner preference fragment
 * under a tag. The inner fragment fills its fields from the given holder, enables only the fields
 * the chosen protocol uses, and on the create menu action validates the input, closes the screen
 * and builds a TerminalHolder, SshHolder or TelnetHolder for the listener. The listener must be
 * set before the view is created, since it is copied to the child there.
 */
package com.zalneto.sessionmanager;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.zalneto.keymanager.FragmentKeyManager;
import com.zalneto.terminal.TerminalSession;
import com.zalneto.terminalnative.FragmentTemplate;
import com.zalneto.terminalnative.FragmentTemplateSettingsChild;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

public class FragmentConnectionScreen extends FragmentTemplate {
    /**
     * Tag that lets onCreateView find a child fragment the child manager has already restored,
     * instead of adding a second one.
     */
    private final static String settings_fragment_tag = "edit_connections_fragment_tag";
	private FragmentConnectionScreenChild frag;
	private FragmentManager fragmentManager;
	private TerminalHolder holder;
	private int position;
	private OnSetupSessionListener listener;
	/**
	 * Negative position values marking a new profile or a fast connection; a fast connection
	 * disables the profile name field and skips its checks.
	 */
	public static final int CREAT_NEW_PROFILE = -1;
	public static final int CREAT_FAST_CONNECTION = -2;
	
	/**
	 * Holder and position go into plain fields rather than fragment arguments; a null holder means
	 * a new profile and selects the create title.
	 */
	public static FragmentConnectionScreen getInstance(TerminalHolder holder, int position) {
		FragmentConnectionScreen fragment = new FragmentConnectionScreen();
		fragment.holder = holder;
		fragment.position = position;
		return fragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// The container is built in code and given getMainViewId, so the child transactions below
		// have a view to attach to.
		FrameLayout view = new FrameLayout(getActivity());
		view.setId(getMainViewId());  
        						
		this.setTitle(this.getResources().getString(holder == null ? R.string.label_creat_profile : R.string.label_edit_profile));
		this.setSoftBackEnabled(true);
		
        fragmentManager = this.getChildFragmentManager();
        frag = (FragmentConnectionScreenChild) fragmentManager.findFragmentByTag(settings_fragment_tag);
        
        // A child already restored under the tag is put back with replace instead of being added
        // again, so only one settings child sits in the container.
        if(frag == null) {
			frag = FragmentConnectionScreenChild.getInstance(holder, position);	
            fragmentManager.beginTransaction().add(this.getMainViewId(), frag, settings_fragment_tag).commit();            
        } else {			            
            fragmentManager.beginTransaction().replace(this.getMainViewId(), frag, settings_fragment_tag).commit();
        }
		
        // The listener is copied at view creation, so a later setOnSetupSessionListener call on
        // this fragment does not reach a child that already exists.
        frag.setOnSetupSessionListener(listener);
		
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on fragmentManager and frag from onCreateView, which runs before onResume.
        fragmentManager.beginTransaction().show(frag).commit();
    }

	public void setOnSetupSessionListener(OnSetupSessionListener l) {
		this.listener = l;
	}
    	
	/**
	 * One fixed id shared by the container and the child transactions that target it.
	 */
	private static int getMainViewId() {
		return 0x00001000;		 
	}
		
	public static class FragmentConnectionScreenChild extends FragmentTemplateSettingsChild {
        private EditTextPreference editProfileName, editHost, editPort, editUser, editEnvironment;
        private Preference preferenceUsePubkey;
        private PreferenceScreen screenMain;
        private ListPreference listProtocols;
        private SwitchPreference switchUseCompression;
        private Resources resources;
        private String publicKeyName = "";
		private TerminalHolder holder;
		private int position;
		private OnSetupSessionListener listener;
				
		/**
		 * A null holder selects the new-profile path in onCreateView; otherwise its type and
		 * fields prefill the form.
		 */
		public static FragmentConnectionScreenChild getInstance(TerminalHolder holder, int position) {
			FragmentConnectionScreenChild fragment = new FragmentConnectionScreenChild();
			fragment.holder = holder;
			fragment.position = position;
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {	
            // When arguments exist, their "rootKey" picks the start screen in place of the
            // framework's rootKey; a missing key gives null and so the whole resource.
            setPreferencesFromResource(R.xml.settings_new_session, getArguments() != null ? getArguments().getString("rootKey") : rootKey);		    
		}

		@Override
		public void onResume() {
			super.onResume();
			updatePurchaseState();
		}
					
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			resources = this.getResources();			
	        
			// These lookups rely on the preferences already inflated by onCreatePreferences.
			listProtocols = findPreference("listProtocols");
			editProfileName = findPreference("editProfileName");
			editHost = findPreference("editHost");
			editPort = findPreference("editPort");
			editUser = findPreference("editUser");
			preferenceUsePubkey = findPreference("preferenceUsePubkey");
			editEnvironment = findPreference("editEnvironment");
            switchUseCompression = findPreference("switchUseCompression");
			screenMain = findPreference("screenMain");
			
			// Each change listener returns false so the framework does not store the value itself;
			// the matching setter writes the text and refreshes the summary instead.
			editProfileName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {			
						setProfileName((String) newValue);
						return false;
					}
				});				
            editHost.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						setHost((String) newValue);
						return false;
					}
				});
			editPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						setPort((String) newValue);
						return false;
					}
				});
			editUser.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						setUser((String) newValue);
						return false;
					}
				});
			editEnvironment.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						setEnvironment((String) newValue);
						return false;
					}
				});
			preferenceUsePubkey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// The name is cleared before the picker opens, so leaving it without a
						// selection leaves no key; onSelect fills it in later.
						publicKeyName = "";
						FragmentKeyManager fragment = FragmentKeyManager.getInstance();
                        fragment.setListener(new FragmentKeyManager.Listener() {
                                public void onSelect(String key) {
                                    publicKeyName = key;
                                }
                            });
						((MainActivity) getActualContext()).showToolFragment(fragment);					
						return false;
					}
				});
			listProtocols.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// List values are protocol constants kept as strings, hence the parse.
						setProtocol(Integer.parseInt((String) newValue));										
						return false;
					}
				});			
			
			// Every field starts empty, so each summary shows its hint text and getText never
			// returns null in makeHolder.
			setProfileName("");
			setHost("");
			setPort("");
			setUser("");
			setEnvironment("");		
			
			editProfileName.setEnabled(position != CREAT_FAST_CONNECTION);
			
			if (holder == null)
				setProtocol(TerminalSession.TYPE_SSH);
			else {
				setProtocol(holder.type);
				// Editing locks the protocol and the profile name; makeHolder accepts the
				// unchanged name by comparing it with holder.name.
				listProtocols.setEnabled(false);
	            editProfileName.setEnabled(false);
				
				// protocol types: 0 = telnet, 1 = ssh, 2 = local
				switch (holder.type) {
					case TerminalSession.TYPE_LOCAL:
						setProfileName(holder.name);					
						break;
					// Only SSH restores the user, the chosen key and the compression switch; each
					// branch casts the holder to the subclass its type implies.
					case TerminalSession.TYPE_SSH:	
						setProfileName(holder.name);			
						setHost(((SshHolder) holder).host);
						setPort(((SshHolder) holder).port);
						setUser(((SshHolder) holder).username);		
						setEnvironment(((SshHolder) holder).env);
						publicKeyName = ((SshHolder) holder).pubkey;
                        switchUseCompression.setChecked(((SshHolder) holder).compression);			
						break;
					case TerminalSession.TYPE_TELNET:
						setProfileName(holder.name);
						setHost(((TelnetHolder) holder).host);
						setPort(((TelnetHolder) holder).port);
						setEnvironment(((TelnetHolder) holder).env);
						break;
				}				
			}
			
			setHasOptionsMenu(true);
			
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		/**
		 * Enables only the fields the protocol uses, leaving profile name and environment as they
		 * are. Local disables host, user, port, key and compression; SSH enables all five; telnet
		 * enables host and port only.
		 */
		void setProtocol(int protocol) {
			switch (protocol) {
				case TerminalSession.TYPE_LOCAL:
					editHost.setEnabled(false);
					editUser.setEnabled(false);
					editPort.setEnabled(false);
					preferenceUsePubkey.setEnabled(false);
                    switchUseCompression.setEnabled(false);
					break;
				case TerminalSession.TYPE_SSH:
					editHost.setEnabled(true);
					editUser.setEnabled(true);
					editPort.setEnabled(true);
					preferenceUsePubkey.setEnabled(true);
                    switchUseCompression.setEnabled(true);
					break;
				case TerminalSession.TYPE_TELNET:
					preferenceUsePubkey.setEnabled(false);
					editUser.setEnabled(false);
					editHost.setEnabled(true);
					editPort.setEnabled(true);
                    switchUseCompression.setEnabled(false);
					break;
			}

			// setValueIndex uses the constant as an entry index, while setValue then selects by
			// string value, so the list entries must follow the constants' order for both to
			// agree.
			listProtocols.setValueIndex(protocol);
			listProtocols.setValue(Integer.toString(protocol));
		}

		private void setEnvironment(String lEnvironment) {
			// An empty value shows the hint text as the summary; any other value is shown itself,
			// and the same holds for the setters below.
			editEnvironment.setSummary(lEnvironment.isEmpty() ? resources.getString(R.string.label_environment_descr) : lEnvironment);
			editEnvironment.setText(lEnvironment);
		}
        
		private void setProfileName(String lProfileName) {			
			editProfileName.setSummary(lProfileName.isEmpty() ? resources.getString(R.string.label_profile_name_descr) : lProfileName);
			editProfileName.setText(lProfileName);
		}
		
		private void setHost(String lHost) {
			editHost.setSummary(lHost.isEmpty() ? resources.getString(R.string.label_host_descr) : lHost);
			editHost.setText(lHost);
		}
		
		private void setPort(String lPort) {
			editPort.setSummary(lPort.isEmpty() ? resources.getString(R.string.label_port_descr) : lPort);
			editPort.setText(lPort);
		}
		
		private void setUser(String lUser) {
			editUser.setSummary(lUser.isEmpty() ? resources.getString(R.string.label_user_descr) : lUser);
			editUser.setText(lUser);
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {			
			super.onCreateOptionsMenu(menu, inflater);
			// Clearing first leaves only the items from connection_menu.
			menu.clear();
			inflater.inflate(R.menu.connection_menu, menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Only the create action builds a holder; super still runs for every item.
			if (item.getItemId() == R.id.action_create_connection)	
				makeHolder();					
			return super.onOptionsItemSelected(item);
		}
				
		/**
		 * Checks every field first and collects all messages, one per line, into a single toast;
		 * with any error the screen stays open and nothing is built. Otherwise it closes the
		 * screen, builds the holder for the selected protocol and passes the listener the original
		 * holder (null for a new profile), the new one and the position.
		 */
		private void makeHolder() {
			String sProfileName = editProfileName.getText().toString();
			String sHost = editHost.getText().toString();
			String sPort = editPort.getText().toString();
			String sUser = editUser.getText().toString();
			String sEnvironment = editEnvironment.getText().toString();
			
			String err = "";			
			
			if (!sEnvironment.isEmpty()) {
				// Only the boolean result of setEnvs is used here, as the environment format
				// check.
				if (!FragmentSessionManager.setEnvs(null, sEnvironment))
					err += resources.getString(R.string.label_environment_wrong_format) + "\n";
				
				if (!checkName(sEnvironment))
					err += resources.getString(R.string.label_environment_forbidden_symbols) + "\n";
			}
			
			// Fast connections skip the profile name check. The name is the profile's file name,
			// so it takes no '/' and no other profile's name.
			if (position != CREAT_FAST_CONNECTION && (!checkName(sProfileName) || sProfileName.contains("/")))
				err += resources.getString(R.string.label_profilename_is_empty_or_contains_forbidden_symbols) + "\n";
			else if (position != CREAT_FAST_CONNECTION && (holder == null || !holder.name.equals(sProfileName))
					&& SessionManager.containsDataFile(sProfileName))
				err += resources.getString(R.string.label_name_is_exists) + "\n";
			
			// Local needs no field checks. For example, SSH with user "", host "h" and port "0"
			// collects two messages, one for the user and one for the port.
			switch (Integer.parseInt(listProtocols.getValue())) {			
				case TerminalSession.TYPE_LOCAL:
					break;
				case TerminalSession.TYPE_SSH:
					if (!checkName(sUser))
						err += resources.getString(R.string.label_username_is_empty_or_contains_forbidden_symbols) + "\n";
					// ssh also needs host and port, checked below
				case TerminalSession.TYPE_TELNET:
					if (!checkName(sHost))
						err += resources.getString(R.string.label_hostname_is_empty_or_contains_forbidden_symbols) + "\n";
					if (!checkPort(sPort))
						err += resources.getString(R.string.label_wrong_port) + "\n";
					break;
			}
			
			if (!err.isEmpty()) {
				Toast.makeText(getActualContext(), err, Toast.LENGTH_LONG).show();
				return;
			}						
			
			closeConnectionScreen();			
			// This local holder shadows the field, which keeps the profile being edited; for a
			// fast connection the name is never checked and may be empty.
			TerminalHolder holder = null;
			switch (Integer.parseInt(listProtocols.getValue())) {			
				case TerminalSession.TYPE_LOCAL:
					holder = new TerminalHolder();
					holder.name = sProfileName;					
					break;
				case TerminalSession.TYPE_SSH:	
					holder = new SshHolder(sHost, sPort, sUser);
					holder.name = sProfileName;
					((SshHolder) holder).env = sEnvironment;
					((SshHolder) holder).pubkey = publicKeyName;
                    ((SshHolder) holder).compression = switchUseCompression.isChecked();
					break;
				case TerminalSession.TYPE_TELNET:
					holder = new TelnetHolder(sHost, sPort);
					holder.name = sProfileName;
					((TelnetHolder) holder).env = sEnvironment;
					break;
			}
			
			if (listener != null)		
				listener.onClick(this.holder, holder, position);		
		}
				
		private static boolean checkName(String name) {
			// Only emptiness is checked; spaces or other symbols pass.
			return !name.isEmpty();
		}
		
		private static boolean checkPort(String port) {
			boolean res = false;
			try {
				// Non-numeric text throws and leaves res false; for example, "22" passes, while
				// "0" and "70000" fail the 1 to 65535 range.
				int intPort = Integer.parseInt(port);
				res = intPort >= 1 && intPort <= 65535;				
			} catch (Exception e) {}			
			return res;
		}
		
		private void closeConnectionScreen() {
			((MainActivity) getActualContext()).backToolFragment();
		}

		public void setOnSetupSessionListener(OnSetupSessionListener l) {
			this.listener = l;
		} 	
		
		public void updatePurchaseState() {
		}
	}
}
