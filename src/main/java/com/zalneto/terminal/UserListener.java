package com.zalneto.terminal;

/**
 * Set on a session through setUserListener; each method receives an id together with a default
 * value given as a string.
 */
public interface UserListener {
    boolean getBool(String id, String deflt);
    String getString(String id, String deflt);
}
