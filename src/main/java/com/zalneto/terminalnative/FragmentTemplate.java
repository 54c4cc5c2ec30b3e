/*
 * Base fragment that keeps a title and a soft-back flag and applies them to MainActivity again on
 * options-menu creation, on resume and when it is shown after being hidden, so the action bar
 * always matches the visible fragment. Work posted through it goes to a MyHandler that is created
 * on the first post and waited on in onDestroy. getActualContext caches the last attached activity
 * for code that runs after detachment.
 */
package com.zalneto.terminalnative;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class FragmentTemplate extends Fragment
{
    private String title=null;
    private boolean enableSoftBack=false;
    /**
     * Stays null until postThread or tryPost is first called.
     */
    protected MyHandler handler;
    private Context activity_context;

    @Override
    public void onDestroy()
    {
        if (handler != null) {
            // Runs before super.onDestroy, so pending work is finished while the fragment still
            // exists.
            handler.waitAllAndExit();
        }
        super.onDestroy();
    }

    public void setSoftBackEnabled(boolean value)
    {
        // The flag is stored even when there is no action bar, so a later reapply can still use
        // it.
        enableSoftBack=value;
        ActionBar actionBar = ((MainActivity)getActualContext()).getSupportActionBar();
        if(actionBar!=null)
        {
            actionBar.setDisplayHomeAsUpEnabled(value);
        }
    }

    public void setTitle(String value)
    {
        title=value;
        // A null title leaves the activity's current title as it is.
        if(title!=null)
        {
            ((MainActivity)getActualContext()).setTitle(value);
        }
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu,inflater);
        setTitle(title);
        setSoftBackEnabled(enableSoftBack);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTitle(title);
        setSoftBackEnabled(enableSoftBack);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if(!hidden)
        {
            setTitle(title);
            setSoftBackEnabled(enableSoftBack);
        }
    }

    public void postThread(Runnable command)
    {
        if(handler==null)
        {
            handler = new MyHandler();
        }

        handler.post(command);
    }

    public boolean tryPost(Runnable command)
    {
        if(handler==null)
        {
            handler = new MyHandler();
        }

        // Returns whatever the handler reports; tryPostWithMsg treats false as "another task is
        // still running".
        return handler.tryPost(command);
    }

    public boolean tryPostWithMsg(Runnable command)
    {
        if(!tryPost(command))
        {
            Context c=getActualContext();
            if (c != null)
            {
                Toast.makeText(c, c.getResources().getString(R.string.label_wait_current_process_done),
                        Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the current activity when attached and caches it. Once detached it returns the cached
     * activity, and only if none was ever seen does it ask MainActivity for a context.
     */
    public Context getActualContext()
    {
        FragmentActivity a = this.getActivity();
        if (a != null)
        {
            activity_context = a;
        }

        if (activity_context == null)
        {
            activity_context = MainActivity.getActualContext();
        }

        return activity_context;
    }

    public void postUI(Runnable command)
    {
        ((MainActivity)getActualContext()).postUI(command);
    }
}
