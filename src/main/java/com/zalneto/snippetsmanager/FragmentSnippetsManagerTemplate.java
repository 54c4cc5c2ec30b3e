package com.zalneto.snippetsmanager;

import com.zalneto.keymanager.FragmentKeyManagerTemplate;
import com.zalneto.terminal.Snippets;

/**
 * The key manager's list screen over the snippets folder: one row per saved snippet.
 */
public class FragmentSnippetsManagerTemplate extends FragmentKeyManagerTemplate {
    @Override
    protected String getDirectory() {
        return Snippets.getDirectory();
    }
}
