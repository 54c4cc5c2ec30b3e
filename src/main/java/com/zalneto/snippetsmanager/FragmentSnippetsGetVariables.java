/*
 * Asks the user for one value per snippet variable and hands the values back to a caller-supplied
 * Listener. onCreateView builds the form in code: a scroll view holding a label and a single-line
 * EditText for each name in varsNames, followed by the snippet's comment. The edits array runs
 * parallel to varsNames, so when OK is pressed values[i] is the text typed for varsNames[i]. The
 * listener receives the array, and the fragment then returns to the previous tool fragment.
 */
package com.zalneto.snippetsmanager;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalneto.terminal.Utils;
import com.zalneto.terminalnative.FragmentTemplate;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

public class FragmentSnippetsGetVariables extends FragmentTemplate {

    private static final String LABEL_OK = "OK";
    private static final int ID_OK = 0;

    /**
     * Receives the entered values in the same order as the variable names passed to getInstance.
     */
    public interface Listener {
        void onGetVariablesValues(String[] values);
    }

    private Listener listener;

    private String[] varsNames;
    private String comment;

    /**
     * Filled in onCreateView. The OK item only appears after that method calls setHasOptionsMenu,
     * so edits is set by the time OK is handled.
     */
    private EditText[] edits;

    public FragmentSnippetsGetVariables() {
    }

    public static FragmentSnippetsGetVariables getInstance(Listener listener, String[] varsNames, String comment) {
        FragmentSnippetsGetVariables frag = new FragmentSnippetsGetVariables();
        frag.varsNames = varsNames;
        frag.comment = comment;
        frag.listener = listener;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Resources r = getResources();
        setTitle(r.getString(R.string.label_snippets_variables));
        // Soft back is turned off here, unlike in the create and manager fragments.
        setSoftBackEnabled(false);

        // 10 dp converted to pixels, used for the scroll view margins and for the gaps above each
        // label and above the comment.
        int padding_10dp = Utils.dp_to_px(getActualContext(), 10);

        LinearLayout ll0 = new LinearLayout(getActualContext());

        ScrollView sv = new ScrollView(getActualContext());
        sv.setHorizontalScrollBarEnabled(false);
        sv.setVerticalScrollBarEnabled(true);
        ll0.addView(sv);
        // getLayoutParams is read after addView because adding a view to a LinearLayout gives it
        // LinearLayout.LayoutParams, which makes this cast valid. The same pattern repeats for
        // every child below.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sv.getLayoutParams();
        lp.setMargins(padding_10dp, padding_10dp, padding_10dp, padding_10dp);
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;

        LinearLayout ll = new LinearLayout(getActualContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        sv.addView(ll);

        edits = new EditText[varsNames.length];
        for (int i = 0; i < edits.length; i++) {
            TextView tv = new TextView(getActualContext());
            // For example, varsNames {"host", "port"} gives two label and field pairs; the first
            // is labelled with the set-value text followed by "host" in quotes.
            tv.setText(r.getString(R.string.label_snippets_set_value_for_variable) + " \"" + varsNames[i] + "\"");
            ll.addView(tv);
            lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.topMargin = padding_10dp;

            edits[i] = new EditText(getActualContext());
            edits[i].setMaxLines(1);
            ll.addView(edits[i]);
            lp = (LinearLayout.LayoutParams) edits[i].getLayoutParams();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        TextView text_comment = new TextView(getActualContext());
        text_comment.setText(comment);
        ll.addView(text_comment);
        lp = (LinearLayout.LayoutParams) text_comment.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.topMargin = padding_10dp;

        setHasOptionsMenu(true);

        return ll0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();
        menu.add(1, ID_OK, 1, LABEL_OK);
        MenuItem m = menu.getItem(0);
        m.setTitle(LABEL_OK);
        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == ID_OK) {

            // Values are collected and the fragment is closed only when a listener was supplied;
            // the item is consumed either way.
            if (listener != null) {
                String[] values = new String[edits.length];
                for (int i=0; i < edits.length; i++)
                    values[i] = edits[i].getText().toString();
                listener.onGetVariablesValues(values);
                ((MainActivity)getActualContext()).backToolFragment();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
