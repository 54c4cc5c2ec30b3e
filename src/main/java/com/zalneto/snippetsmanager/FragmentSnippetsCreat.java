/*
 * Creates a new snippet or edits an existing one from four fields: name, code, variables and
 * comment. getInstance sets either the list of existing names (new snippet) or the name to edit.
 * In edit mode onCreateView loads the fields from a Snippets object and locks the name field. The
 * single OK menu item checks the name, writes it through Snippets.creat via postThread, and then,
 * on postUI, either returns to the previous tool fragment or shows a write error.
 */
package com.zalneto.snippetsmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.zalneto.terminal.Snippets;
import com.zalneto.terminalnative.FragmentTemplate;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

import java.util.ArrayList;

public class FragmentSnippetsCreat extends FragmentTemplate {

    private static final int ID_CREAT_SNIPPET = 0;
    private static final String LABEL_CREAT_SNIPPET = "OK";

    private EditText editName;
    private EditText editCode;
    private EditText editVariables;
    private EditText editComment;

    /**
     * Names of the snippets that already exist, used only to reject duplicates; null when editing.
     */
    private ArrayList<String> snippets;
    /**
     * Non-null means edit mode: the fields are loaded from this snippet and its name cannot
     * change.
     */
    private String snippetName = null;

    public FragmentSnippetsCreat() {
    }

    public static FragmentSnippetsCreat getInstance(ArrayList<String> snippets, String snippetName) {
        FragmentSnippetsCreat frag = new FragmentSnippetsCreat();
        frag.snippets = snippets;
        frag.snippetName = snippetName;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These fields are set by getInstance rather than saved in a Bundle, so retaining the
        // instance keeps them across configuration changes.
        setRetainInstance(true);
        setSoftBackEnabled(true);
        View v = inflater.inflate(R.layout.fragment_snippets_creat, container, false);

        editName = v.findViewById(R.id.editName);
        editCode = v.findViewById(R.id.editCode);
        editVariables = v.findViewById(R.id.editVariables);
        editComment = v.findViewById(R.id.editComment);

        if (snippetName != null) {
            editName.setText(snippetName);
            Snippets s = new Snippets(snippetName);
            editCode.setText(s.getCode());
            editVariables.setText(s.getVariables());
            editComment.setText(s.getComment());
            s.close();
            editName.setEnabled(false);
        }

        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared first so that only the OK item shows, which also makes getItem(0)
        // that item.
        menu.clear();
        menu.add(1, ID_CREAT_SNIPPET, 1, LABEL_CREAT_SNIPPET);
        MenuItem m = menu.getItem(0);
        m.setTitle(LABEL_CREAT_SNIPPET);
        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == ID_CREAT_SNIPPET) {

            final String name = editName.getText().toString();
            final String code = editCode.getText().toString();
            final String vars = editVariables.getText().toString();
            final String comment = editComment.getText().toString();

            // Only a new snippet is checked. For example, with snippets ["ls", "df"] and the name
            // "df", a toast appears and nothing is written. In edit mode the name is fixed, so the
            // check is skipped.
            if (snippetName == null && snippets != null && snippets.contains(name)) {
                Toast.makeText(getActualContext(), getResources().getString(R.string.label_file_is_exists), Toast.LENGTH_LONG).show();
                return true;
            }

            postThread(new Runnable() {
                @Override
                public void run() {
                    Snippets s = new Snippets(name);
                    final int result = s.creat(code, vars, comment);
                    s.close();
                    postUI(new Runnable() {
                        @Override
                        public void run() {
                            // A creat result of 0 is treated as success and closes this fragment.
                            // Any other value keeps the user here with their input and shows an
                            // error.
                            if (result == 0)
                                ((MainActivity)getActualContext()).backToolFragment();
                            else
                                Toast.makeText(getActualContext(), getResources().getString(R.string.label_snippet_write_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
