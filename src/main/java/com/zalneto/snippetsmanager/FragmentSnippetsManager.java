/*
 * Lists saved snippets and, depending on how it was created, either runs a tapped snippet in a
 * terminal session or offers to edit or delete it. The list, floating button, adapter and values
 * come from FragmentSnippetsManagerTemplate; this class wires up their click handlers. The button
 * opens FragmentSnippetsCreat with the current names for duplicate checking, limited to five
 * snippets when MainActivity reports no purchase. Deleting removes the snippet's file under
 * Snippets.getDirectory() and reloads the list with showKeys, which also runs whenever the
 * fragment is shown again.
 */
package com.zalneto.snippetsmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zalneto.sessionmanager.ListHolderTemplate;
import com.zalneto.terminal.Snippets;
import com.zalneto.terminal.TerminalSession;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;

import java.io.File;
import java.util.ArrayList;

public class FragmentSnippetsManager extends  FragmentSnippetsManagerTemplate {

    /**
     * Non-null puts the list in run mode; null offers edit and delete instead.
     */
    private TerminalSession session = null;
    /**
     * Passed to Snippets.execute together with the session when a snippet is run.
     */
    private Snippets.Listener listener = null;

    public FragmentSnippetsManager() {
    }

    public static FragmentSnippetsManager getInstance(TerminalSession session, Snippets.Listener listener) {
        FragmentSnippetsManager frag = new FragmentSnippetsManager();
        frag.session = session;
        frag.listener = listener;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        setTitle(getResources().getString(R.string.label_snippets_manager));
        setSoftBackEnabled(true);

        if (!((MainActivity)getActualContext()).isPurchased()) {
            LayoutInflater inflater0 = (LayoutInflater) getActualContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View header = inflater0.inflate(R.layout.list_footer_snippets_manager_purchase, null, false);
            // The purchase notice is added as a footer that cannot be selected (the last argument
            // is false), and only for users without a purchase.
            list1.addFooterView(header, "", false);
        }
        
        fab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Users without a purchase are capped: with five or more entries in the
                        // adapter the button only shows a toast, while at four it still opens the
                        // create screen.
                        if (!((MainActivity)getActualContext()).isPurchased() && adapter.getCount() >= 5) {
                            Toast.makeText(getActualContext(), getResources().getString(R.string.label_snippets_purchase_footer), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Snippet names are taken from each holder's child so that the create
                        // screen can reject a name that already exists.
                        ArrayList<String> s = new ArrayList<>();
                        for (ListHolderTemplate l: values)
                            s.add((String) l.child);
                        ((MainActivity)getActualContext()).showToolFragment(FragmentSnippetsCreat.getInstance(s, null));
                    }
                }
        );

        list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // In run mode the snippet is executed in the session through postThread, and
                // postUI then closes this fragment.
                if (session != null) {
                    postThread(new Runnable() {
                        @Override
                        public void run() {
                            Snippets s = new Snippets(adapter.get(position));
                            s.execute(listener, session);
                            s.close();
                            postUI(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)getActualContext()).backToolFragment();
                                }
                            });
                        }
                    });
                } else {
                    showMenu(position);
                }
            }
        });

        return v;
    }

    private void showMenu(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActualContext());
        String[] items = {resources.getString(R.string.label_edit), resources.getString(R.string.label_delete)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                switch(which) {
                    case 0:
                        ((MainActivity)getActualContext()).showToolFragment(FragmentSnippetsCreat.getInstance(null, adapter.get(position)));
                        break;
                    case 1:
                        ((MainActivity)getActualContext()).executeWithUserRequest(new Runnable() {
                            @Override
                            public void run() {
                                postThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new File(Snippets.getDirectory() + "/" + adapter.get(position)).delete();
                                        postUI(new Runnable() {
                                            @Override
                                            public void run() {
                                                showKeys();
                                            }
                                        });
                                    }
                                });
                            }
                        }, resources.getString(R.string.label_delete_snippet_req));
                        break;
                }
                // The choice has already been dispatched, so the item dialog is closed in both
                // cases.
                dialog.cancel();
            }
        });

        builder.create();
        builder.show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads the list each time this fragment becomes visible again, so snippets created or
        // edited in another fragment show up.
        if (!hidden)
            showKeys();
    }

}
