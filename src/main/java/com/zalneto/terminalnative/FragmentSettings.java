/*
 * Keeps the app's settings in one private SharedPreferences file. Static getters apply fixed
 * defaults, and static setters write single keys. getDataFile and setFromDataFile copy six of
 * these values to and from a tagged DataFile. The outer fragment holds only a FrameLayout that it
 * fills with FragmentSettingsChild through the child FragmentManager. The child loads the
 * preference XML, binds each widget to the same keys, and writes every change straight back to the
 * shared file, so the static getters see it at once.
 */
package com.zalneto.terminalnative;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.zalneto.passwordmanager.PasswordManager;
import com.zalneto.terminal.DataFile;

public class FragmentSettings extends FragmentTemplate
{
    /**
     * Name of the SharedPreferences file; the key constants below are looked up inside it.
     */
    public static final String settings_name = "settings";
    public static final String settings_snippets_menu = "show_snippets_menu";
    public static final String settings_theme = "theme";
    public static final String settings_terminal_type = "terminal_type";
    public static final String settings_history_limit = "history_limit";
    public static final String settings_use_foreground = "use_foreground_service";
    public static final String settings_session_auto_close = "session_auto_close";
    public static final String settings_use_password_manager = "use_password_manager";
    public static final String settings_sessions_sorting = "settings_sessions_sorting";
    public static final String settings_active_session_top = "settings_active_session_top";


    /**
     * Every getter and setter here takes the object returned by this method, and the child
     * fragment uses it too, so all of them read and write one private file.
     */
    public static SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences(FragmentSettings.settings_name, Context.MODE_PRIVATE);
    }

    /**
     * The snippets menu is shown when the key has never been written.
     */
    public static boolean getDisplaySnippetsMenu(SharedPreferences settings)
    {
        return settings.getBoolean(FragmentSettings.settings_snippets_menu, true);
    }

    /**
     * Defaults to 1; the child treats 1 as the black-theme switch being on and 0 as off.
     */
    public static int getTheme(SharedPreferences settings)
    {
        return settings.getInt(FragmentSettings.settings_theme, 1);
    }

    /**
     * Returns a position in R.array.entry_values_scroll_area rather than a line count; 0 selects
     * the first entry.
     */
    public static int getHistoryLimitIndex(SharedPreferences settings)
    {
        return settings.getInt(FragmentSettings.settings_history_limit, 0);
    }

    /**
     * Returns a position in the terminal type arrays; 0 selects the first entry.
     */
    public static int getTerminalTypeIndex(SharedPreferences settings)
    {
        return settings.getInt(FragmentSettings.settings_terminal_type, 0);
    }

    /**
     * Turns the stored index into its label; an index past the end of the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getTerminalType(Resources res, SharedPreferences settings)
    {
        return res.getStringArray(R.array.entry_terminal_types)[getTerminalTypeIndex(settings)];
    }

    /**
     * Reads the string at the stored index and parses it as an int; a stored index of 1, for
     * example, returns the parsed second entry of entry_values_scroll_area.
     */
    public static int getHistoryLimit(Resources res, SharedPreferences settings)
    {
        return Integer.parseInt(res.getStringArray(R.array.entry_values_scroll_area)[getHistoryLimitIndex(settings)]);
    }

    /**
     * The foreground service setting is on by default.
     */
    public static boolean getUseForeground(SharedPreferences settings)
    {
        return settings.getBoolean(FragmentSettings.settings_use_foreground, true);
    }

    /**
     * Sessions do not close automatically by default.
     */
    public static boolean getAutoCloseSession(SharedPreferences settings)
    {
        return settings.getBoolean(FragmentSettings.settings_session_auto_close, false);
    }

    /**
     * The password manager is on by default.
     */
    public static boolean getUsePasswordManager(SharedPreferences settings)
    {
        return settings.getBoolean(FragmentSettings.settings_use_password_manager, true);
    }

    /**
     * Returns the stored position of the sorting choice; 0 is the first option.
     */
    public static int getSessionsSorting(SharedPreferences settings)
    {
        return settings.getInt(FragmentSettings.settings_sessions_sorting, 0);
    }

    /**
     * Active sessions are placed on top by default.
     */
    public static boolean getActiveSessionsTop(SharedPreferences settings)
    {
        return settings.getBoolean(FragmentSettings.settings_active_session_top, true);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * getter called right after sees the new value.
     */
    public static void setDisplaySnippetsMenu(SharedPreferences settings, boolean display)
    {
        settings.edit().putBoolean(FragmentSettings.settings_snippets_menu, display).apply();
    }

    public static void setTheme(SharedPreferences settings, int theme)
    {
        settings.edit().putInt(FragmentSettings.settings_theme, theme).apply();
    }

    public static void setTerminalTypeIndex(SharedPreferences settings, int index)
    {
        settings.edit().putInt(FragmentSettings.settings_terminal_type, index).apply();
    }

    public static void setHistoryLimitIndex(SharedPreferences settings, int index)
    {
        settings.edit().putInt(FragmentSettings.settings_history_limit, index).apply();
    }

    public static void setUseForeground(SharedPreferences settings, boolean use)
    {
        settings.edit().putBoolean(FragmentSettings.settings_use_foreground, use).apply();
    }

    public static void setUsePasswordManager(SharedPreferences settings, boolean use)
    {
        settings.edit().putBoolean(FragmentSettings.settings_use_password_manager, use).apply();
    }

    /**
     * Saves six settings to filename, always returns 0, and releases the file afterwards. Booleans
     * are written as "1" or "0", and integers, including the two list indexes, as decimal strings.
     * The tag array and the value array are listed in the same order, so a new setting must be
     * added at the same position in both.
     */
    public static int getDataFile(String filename, SharedPreferences settings)
    {
        DataFile new_file = new DataFile();
        new_file.open(filename);

        // The auto-close, sessions sorting and active-on-top settings are not part of this list.
        new_file.write(new String[]
                        {
                        FragmentSettings.settings_snippets_menu,
                        FragmentSettings.settings_theme,
                        FragmentSettings.settings_terminal_type,
                        FragmentSettings.settings_history_limit,
                        FragmentSettings.settings_use_foreground,
                        FragmentSettings.settings_use_password_manager
                        },
                new String[]
                        {
                        FragmentSettings.getDisplaySnippetsMenu(settings) ? "1" : "0",
                        Integer.toString(FragmentSettings.getTheme(settings)),
                        Integer.toString(FragmentSettings.getTerminalTypeIndex(settings)),
                        Integer.toString(FragmentSettings.getHistoryLimitIndex(settings)),
                        FragmentSettings.getUseForeground(settings) ? "1" : "0",
                        FragmentSettings.getUsePasswordManager(settings)?"1":"0"
                        });

        new_file.free();
        return 0;
    }

    /**
     * Restores the same six tags from filename and always returns 0. An empty value leaves that
     * setting as it is. Integers go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException before free is reached.
     */
    public static int setFromDataFile(String filename, SharedPreferences settings)
    {
        DataFile new_file = new DataFile();
        new_file.open(filename);

        String snippetsMenuDisplay =
                new_file.getDataForTag(FragmentSettings.settings_snippets_menu);
        String theme =
                new_file.getDataForTag(FragmentSettings.settings_theme);
        String terminalType =
                new_file.getDataForTag(FragmentSettings.settings_terminal_type);
        String historyLimit =
                new_file.getDataForTag(FragmentSettings.settings_history_limit);
        String useForeground =
                new_file.getDataForTag(FragmentSettings.settings_use_foreground);
        String usePasswordManager =
                new_file.getDataForTag(FragmentSettings.settings_use_password_manager);


        //settings are optional, no verification is needed
        if (!snippetsMenuDisplay.isEmpty())
        {
            // Only the exact string "1" gives true; "0", "true" or any other non-empty text stores
            // false.
            FragmentSettings.setDisplaySnippetsMenu(settings, snippetsMenuDisplay.equals("1"));
        }
        if (!theme.isEmpty())
        {
            FragmentSettings.setTheme(settings, Integer.parseInt(theme));
        }
        if (!terminalType.isEmpty())
        {
            FragmentSettings.setTerminalTypeIndex(settings, Integer.parseInt(terminalType));
        }
        if (!historyLimit.isEmpty())
        {
            FragmentSettings.setHistoryLimitIndex(settings, Integer.parseInt(historyLimit));
        }
        if (!useForeground.isEmpty())
        {
            FragmentSettings.setUseForeground(settings, useForeground.equals("1"));
        }
        if (!usePasswordManager.isEmpty())
        {
            FragmentSettings.setUsePasswordManager(settings, usePasswordManager.equals("1"));
        }

        new_file.free();
        return 0;
    }

    /**
     * Tag that lets onCreateView find the child fragment the child FragmentManager already holds
     * after a recreation.
     */
    private static final String settings_fragment_tag = "settings_fragment_tag";
    private FragmentManager fragmentManager;
    private FragmentSettingsChild frag;

    public static FragmentSettings getInstance()
    {
        return new FragmentSettings();
    }

    /**
     * A fixed id serves as both the FrameLayout's id and the container id in the fragment
     * transactions, so the two must match.
     */
    private static int getMainViewId()
    {
        return 4096;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The container is built in code, so no layout resource is involved.
        FrameLayout l = new FrameLayout(getActivity());
        l.setId(FragmentSettings.getMainViewId());

        setTitle(getResources().getString(R.string.label_settings));
        setSoftBackEnabled(true);

        fragmentManager = getChildFragmentManager();

        // After a configuration change the child manager may still hold the earlier child under
        // this tag; reusing it keeps a second copy from being added.
        frag = (FragmentSettingsChild) fragmentManager.findFragmentByTag(FragmentSettings.settings_fragment_tag);

        if (frag == null)
        {
            frag = new FragmentSettingsChild();
            // First creation puts a new child into the freshly created container.
            fragmentManager.beginTransaction().add(FragmentSettings.getMainViewId(),
                    frag, FragmentSettings.settings_fragment_tag).commit();
        }
        else
        {
            // An existing child is attached again with replace, which places it in the new
            // FrameLayout.
            fragmentManager.beginTransaction().replace(FragmentSettings.getMainViewId(),
                    frag, FragmentSettings.settings_fragment_tag).commit();
        }

        return l;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // frag is set in onCreateView, which runs before onResume, so it is not null here.
        fragmentManager.beginTransaction().show(frag).commit();
    }

    /**
     * Preference screen for the settings. onCreateView looks up every preference by key, registers
     * change and click listeners, and then sets each widget from the stored values. The XML keys
     * must match the strings passed to findPreference, because each looked-up preference is used
     * without a null check.
     */
    public static class FragmentSettingsChild extends FragmentTemplateSettingsChild
    {
        private SharedPreferences mSettings;
        private SwitchPreference switchForeground, switchBlackTheme;
        private SwitchPreference switchSnippetsMenu, switchAutoCloseSession;
        private SwitchPreference switchPasswordManager;
        private ListPreference listTerminalType;
        private ListPreference listHistoryLimit;
        private ListPreference listSessionsSorting;
        private Preference preferenceChangePassword;
        private Preference preferenceChangeKey;
        private PreferenceScreen screenMain;
        private PreferenceCategory preferencePurchaseScreen;
        private Preference preferenceAbout;
        private Resources resources;
        private Object lock = new Object();
        private SwitchPreference switchActiveSessionTop;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            Bundle arg = getArguments();
            // When arguments are present, their "rootKey" entry picks the subscreen instead of the
            // key supplied by the framework; a missing entry gives null, which loads the whole
            // screen.
            setPreferencesFromResource(R.xml.settings_new, arg != null ? arg.getString("rootKey") : rootKey);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // The purchase state is checked on every resume, so the purchase category hides as
            // soon as the purchase is registered.
            updatePurchaseState();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // PreferenceFragmentCompat calls onCreatePreferences from onCreate, so the preference
            // tree exists by now and findPreference can locate entries.
            resources = getActualContext().getResources();

            mSettings = FragmentSettings.getSharedPreferences(getActualContext());
            switchSnippetsMenu = findPreference("switchSnippetsMenu");
            switchForeground = findPreference("switchForeground");
            switchPasswordManager = findPreference("switchPasswordManager");
            preferenceChangePassword = findPreference("preferenceChangePassword");
            preferenceChangeKey = findPreference("preferenceChangeKey");
            listTerminalType = findPreference("listTerminalType");
            listHistoryLimit = findPreference("listHistoryLimit");
            switchAutoCloseSession = findPreference("switchAutoCloseSession");
            switchActiveSessionTop = findPreference("switchActiveSessionTop");
            listSessionsSorting = findPreference("listSessionsSorting");
            switchBlackTheme = findPreference("switchBlackTheme");
            preferenceAbout = findPreference("preferenceAbout");
            screenMain = findPreference("screenMain");
            preferencePurchaseScreen = findPreference("preferencePurchaseScreen");

            // Each switch listener stores the new Boolean under its key and returns true, so the
            // widget also takes on the new checked state.
            switchForeground.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue)
                {
                    mSettings.edit().putBoolean(settings_use_foreground, (boolean) newValue).apply();
                    return true;
                }
            });

            switchActiveSessionTop.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue)
                {
                    mSettings.edit().putBoolean(settings_active_session_top, (boolean) newValue).apply();
                    return true;
                }
            });

            switchAutoCloseSession.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue)
                {
                    mSettings.edit().putBoolean(settings_session_auto_close, (boolean) newValue).apply();
                    return true;
                }
            });

            switchSnippetsMenu.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue)
                {
                    mSettings.edit().putBoolean(settings_snippets_menu, (boolean) newValue).apply();
                    return true;
                }
            });

            switchPasswordManager.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue)
                {
                    // Goes through setUsePasswordManager instead of a plain write, so the two
                    // master-password entries are enabled or disabled and PasswordManager is
                    // updated too.
                    setUsePasswordManager((boolean) newValue);
                    return true;
                }
            });

            listHistoryLimit.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue)
                {
                    // findIndexOfValue maps the chosen value string back to its position; that
                    // position, not the value, is stored, to match getHistoryLimitIndex.
                    int index = listHistoryLimit.findIndexOfValue((String) newValue);
                    setHistoryLimit(index);
                    return true;
                }
            });

            listSessionsSorting.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue)
                {
                    // The sorting choice is also stored as a position, which getSessionsSorting
                    // returns.
                    int index = listSessionsSorting.findIndexOfValue((String) newValue);
                    setSessionsSorting(index);
                    return true;
                }
            });

            listTerminalType.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue)
                {
                    // The terminal type is stored as a position, which getTerminalType uses to
                    // index R.array.entry_terminal_types.
                    int index = listTerminalType.findIndexOfValue((String) newValue);
                    setTerminalType(index);
                    return true;
                }
            });

            switchBlackTheme.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Checked stores theme 1 and unchecked stores 0, and recreating the activity
                    // makes the new theme take effect.
                    mSettings.edit().putInt(FragmentSettings.settings_theme, (boolean) newValue ? 1 : 0).apply();
                    ((Activity) getActualContext()).recreate();
                    return true;
                }
            });


            // The initial states use the same defaults as the static getters above, so a fresh
            // install shows what those getters return.
            switchBlackTheme.setChecked(mSettings.getInt(FragmentSettings.settings_theme,1) == 1);
            switchForeground.setChecked(mSettings.getBoolean(settings_use_foreground,true));
            switchActiveSessionTop.setChecked(mSettings.getBoolean(settings_active_session_top,true));
            switchAutoCloseSession.setChecked(mSettings.getBoolean(settings_session_auto_close,false));
            switchSnippetsMenu.setChecked(mSettings.getBoolean(settings_snippets_menu,true));
            switchPasswordManager.setChecked(getUsePasswordManager(mSettings));
            // This also writes the value back, sets the enabled state of the change-password and
            // change-key entries, and posts PasswordManager.setEnabled each time the view is
            // created.
            setUsePasswordManager(mSettings.getBoolean(settings_use_password_manager,true));
            // Selects the stored index in each list widget and rewrites the same index to the
            // file.
            setTerminalType(mSettings.getInt(settings_terminal_type,0));
            setHistoryLimit(mSettings.getInt(settings_history_limit,0));
            setSessionsSorting(mSettings.getInt(settings_sessions_sorting,0));

            // The user is asked to confirm first. The master password change then runs posted with
            // a progress message. Returning false leaves the click unconsumed.
            preferenceChangePassword.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    ((MainActivity)getActualContext()).executeWithUserRequest(new Runnable() 
                    {
                        @Override
                        public void run()
                        {
                            ((MainActivity)getActualContext()).tryPostWithProgress(new Runnable() 
                            {
                                @Override
                                public void run()
                                {
                                    PasswordManager.changeMasterPass();
                                }
                            }, resources.getString(R.string.label_change_master_password_waiting));
                        }
                    }, resources.getString(R.string.label_are_you_sure_want_change_master_password));

                    return false;
                }
            });

            // Same confirm-and-progress flow as the password entry, for a new master key.
            preferenceChangeKey.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    ((MainActivity)getActualContext()).executeWithUserRequest(new Runnable() 
                    {
                        @Override
                        public void run()
                        {
                            ((MainActivity)getActualContext()).tryPostWithProgress(new Runnable() 
                            {
                                @Override
                                public void run()
                                {
                                    PasswordManager.changeMasterKey();
                                }
                            }, resources.getString(R.string.label_change_master_key_waiting));
                        }
                    }, resources.getString(R.string.label_are_you_sure_want_change_master_key));

                    return false;
                }
            });

            // Returning false leaves the click unconsumed after the about screen is requested.
            preferenceAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    ((MainActivity)getActualContext()).showAbout();
                    return false;
                }
            });

            // The preference list view comes from the base class; everything above only wires the
            // preferences.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Stores the flag and enables the two master-secret entries only while the manager is on.
         * It then hands PasswordManager.setEnabled to postThread instead of calling it inline.
         */
        private void setUsePasswordManager(final boolean value)
        {
            mSettings.edit().putBoolean(FragmentSettings.settings_use_password_manager, value).apply();

            preferenceChangePassword.setEnabled(value);
            preferenceChangeKey.setEnabled(value);

            ((MainActivity)getActualContext()).postThread(new Runnable() 
            {
                @Override
                public void run()
                {
                    PasswordManager.setEnabled(value);
                }
            });
        }

        /**
         * Sets the list by both its value string and its index, then stores the index; for
         * example, 1 selects the second entry value and saves 1. An index outside getEntryValues()
         * throws ArrayIndexOutOfBoundsException.
         */
        private void setTerminalType(int value)
        {
            listTerminalType.setValue(listTerminalType.getEntryValues()[value].toString());
            listTerminalType.setValueIndex(value);
            mSettings.edit().putInt(FragmentSettings.settings_terminal_type, value).apply();
        }

        /**
         * Same flow as setTerminalType, for the history limit list.
         */
        private void setHistoryLimit(int value)
        {
            listHistoryLimit.setValue(listHistoryLimit.getEntryValues()[value].toString());
            listHistoryLimit.setValueIndex(value);
            mSettings.edit().putInt(FragmentSettings.settings_history_limit, value).apply();
        }

        /**
         * Same flow as setTerminalType, for the sessions sorting list.
         */
        private void setSessionsSorting(int value)
        {
            listSessionsSorting.setValue(listSessionsSorting.getEntryValues()[value].toString());
            listSessionsSorting.setValueIndex(value);
            mSettings.edit().putInt(FragmentSettings.settings_sessions_sorting, value).apply();
        }

        /**
         * The purchase section is shown only while the app is not purchased.
         */
        public void updatePurchaseState()
        {
            preferencePurchaseScreen.setVisible(!((MainActivity)getActualContext()).isPurchased());
        }
    }
}
