package com.zalneto.terminal;

/**
 * Set on a session through setUserListener; each method receives a title and a message.
 */
public interface UserListener {
    boolean getBool(String title, String msg);
    String getString(String title, String msg);
}
