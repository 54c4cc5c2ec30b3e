/*
 * Preference fragment base that borrows its context from its parent FragmentTemplate, so it must
 * be nested inside one.
 */
package com.zalneto.terminalnative;

import android.content.Context;

import androidx.preference.PreferenceFragmentCompat;

abstract public class FragmentTemplateSettingsChild extends PreferenceFragmentCompat 
{
    public Context getActualContext()
    {
        return ((FragmentTemplate)getParentFragment()).getActualContext();
    }
}
