/*
 * Adds snippet support on top of the keyboard terminal fragment. It turns the terminal view's
 * snippet menu on according to a stored setting, adds a menu entry that opens the snippets
 * manager, and supplies a listener that asks the user for variable values. That listener blocks
 * the thread that calls it until a UI fragment hands back the values.
 */
package com.zalneto.sessionmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalneto.snippetsmanager.FragmentSnippetsGetVariables;
import com.zalneto.snippetsmanager.FragmentSnippetsManager;
import com.zalneto.terminal.Snippets;
import com.zalneto.terminal.TerminalSession;
import com.zalneto.terminalnative.FragmentSettings;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;
import com.zalneto.terminalnative.Result;

public class FragmentTerminalSnippets extends FragmentTerminalKeyboard {

    /**
     * Assigned when the menu is built as the count of items already present, e.g. 3 inherited
     * items give ID 3. onOptionsItemSelected compares against this value.
     */
    private int ID_SNIPPETS_MANAGER;

    private final static int groupIdButtons = 1, orderButtons = 1;

    /**
     * The session is attached directly to the new instance before the framework creates its view.
     */
    public static FragmentTerminalSnippets getInstance(TerminalSession session) {
        FragmentTerminalSnippets f = new FragmentTerminalSnippets();
        f.session = session;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View keyboardView = super.onCreateView(inflater, container, savedInstanceState);

        // Listeners for running snippets
        view.setSnippetsListener(new SnippetsListener());
        // Whether snippets are shown in the terminal follows the saved display setting.
        view.setSnippetsEnable(FragmentSettings.getDisplaySnippetsMenu(
                FragmentSettings.getSharedPreferences(
                        getActualContext())));

        return keyboardView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        ID_SNIPPETS_MANAGER = menu.size();

        menu.add(groupIdButtons,
                ID_SNIPPETS_MANAGER,
                orderButtons,
                getResources().getString(R.string.label_snippets_manager));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The manager gets its own SnippetsListener, so snippets run from it prompt for variables
        // the same way.
        if (item.getItemId() == ID_SNIPPETS_MANAGER) {
            ((MainActivity) getActualContext())
                    .showToolFragment(
                            // Show snippets manager
                            FragmentSnippetsManager.getInstance(session, new SnippetsListener())
                    );

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class SnippetsListener implements Snippets.Listener {

        @Override
        public String[] onGetVariableValue(final String[] varsNames, final String comment) {
            final Result<String[]> result = new Result<>(null);

            synchronized (result) {

                postUI(new Runnable() {
                    @Override
                    public void run() {
                        // Show fragment, that allows to get variables values
                        FragmentSnippetsGetVariables fragment = FragmentSnippetsGetVariables.getInstance(new FragmentSnippetsGetVariables.Listener() {
                            @Override
                            public void onGetVariablesValues(String[] values) {
                                // Save values and resume normal method processing
                                result.value = values;

                                synchronized (result) {
                                    result.notify();
                                }
                            }
                        }, varsNames, comment);

                        ((MainActivity) getActualContext()).showToolFragment(fragment);
                    }
                });

                try {
                    // An interrupt is swallowed, so the method returns whatever result holds,
                    // which is null if no values arrived.
                    result.wait();
                } catch (InterruptedException e) {
                }
            }

            return result.value;
        }
    }
}
