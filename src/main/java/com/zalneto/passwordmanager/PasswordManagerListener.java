/*
 * Callbacks the native password manager receives through PasswordManager.setListener.
 */
package com.zalneto.passwordmanager;

public interface PasswordManagerListener {
	void showMsg(String title, String msg);
	String getString(String key, String title, String msg);
	boolean getBool(String title, String msg);
}
