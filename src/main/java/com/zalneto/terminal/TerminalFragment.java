/*
 * Hosts a TerminalView for a TerminalSession inside a FragmentTemplate; getInstance stores the
 * session before the view is created.
 */
package com.zalneto.terminal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalneto.terminalnative.FragmentTemplate;

public class TerminalFragment extends FragmentTemplate {
    public TerminalView view;
    public TerminalSession session;

    public static TerminalFragment getInstance(TerminalSession session) {
        TerminalFragment frag = new TerminalFragment();
        frag.session = session;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The session is set only in getInstance and is not saved in a Bundle, so retaining the
        // instance keeps that field across configuration changes.
        setRetainInstance(true);
        view = new TerminalView(getActualContext(), session);
        return view;
    }
}
