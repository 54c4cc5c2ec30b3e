/*
 * Forwards password-store actions to native calls in Terminal. The constructor stores the password
 * file path in a static field and starts the native manager with it, so getPasswdPath returns null
 * until an instance exists; finalizing an instance calls destroy. Every other public method is
 * static and passes its arguments straight through.
 */
package com.zalneto.passwordmanager;

import com.zalneto.terminal.Terminal;

public class PasswordManager {
	private static String path;

    public PasswordManager(String path) {
        PasswordManager.path = path;
        init(path);
    }

	/**
	 * destroy() is static; the native manager counts init() calls, so only the last one shuts it down.
	 */
	@Override
	protected void finalize() {
		destroy();
	}

	/**
	 * The path argument names the file to import and is separate from the stored static path.
	 */
	public static int importPasswordFile(String path, boolean replaceExisting) {
		return Terminal.passwordManagerImportPasswordFile(path, replaceExisting);
	}
	
	public static String getPasswdPath() {
		return path;
	}

	/**
	 * Called only from the constructor, after the static path has been set.
	 */
	private static void init(String passwd_path) {
		Terminal.passwordManagerInit(passwd_path);
	}	

	private static void destroy() {
		Terminal.passwordManagerDestroy();
	}

	public static void setListener(PasswordManagerListener listener) {
		Terminal.passwordManagerSetListener(listener);
	}

	public static void setPassword(String target, String password) {
		Terminal.passwordManagerSetPassword(target, password);
	}

	public static void deleteHostPassword(String client, String profileName) {
		Terminal.passwordManagerDeleteHostPassword(client, profileName);
	}

	public static void deleteKeyPassword(String client, String keyName) {
		Terminal.passwordManagerDeleteKeyPassword(client, keyName);
	}

	public static void changeMasterPass() {
		Terminal.passwordManagerChangeMasterPass();
	}

	public static void changeMasterKey() {
		Terminal.passwordManagerChangeMasterKey();
	}

	public static void setEnabled(boolean enabled) {
		Terminal.passwordManagerSetEnabled(enabled);
	}
}
