/*
 * Terminal fragment bound to one TerminalSession. While its view exists, it is registered as a
 * listener on the session and copies title changes into the fragment title. Without a session it
 * posts a return to the tool fragment. Connect and disconnect events are ignored, and the options
 * menu is emptied.
 */
package com.zalneto.terminalnative;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalneto.terminal.SessionListener;
import com.zalneto.terminal.TerminalFragment;
import com.zalneto.terminal.TerminalSession;

public class FragmentTerminalBase extends TerminalFragment implements SessionListener
{
    public static FragmentTerminalBase getInstance(TerminalSession session)
    {
        FragmentTerminalBase f = new FragmentTerminalBase();
        // The session is assigned to the field directly rather than passed through fragment
        // arguments.
        f.session = session;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(session==null)
        {
            // The switch back is posted, so it runs after onCreateView has returned its view
            // rather than during view creation.
            postUI(new Runnable() 
            {
                @Override
                public void run()
                {
                    ((MainActivity)getActualContext()).backToolFragment();
                }
            });
        }
        else
        {
            setTitle(session.getTitle());
            session.addListener(this);
        }

        setSoftBackEnabled(true);
        // The options menu must be requested so that onCreateOptionsMenu below runs and clears it.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(session!=null)
        {
            // Pairs with addListener in onCreateView, so a view created again does not leave a
            // second registration.
            session.removeListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes every item, so the terminal screen shows no menu entries.
        menu.clear();
    }

    @Override
    public void onConnect()
    {
    }

    @Override
    public void onDisconnect()
    {
    }

    @Override
    public void onTitleChanged(final String title)
    {
        ((MainActivity)getActualContext()).postUI(new Runnable() 
        {
            @Override
            public void run()
            {
                setTitle(title);
            }
        });
    }
}
