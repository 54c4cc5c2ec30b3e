/*
 * Keeps the keys directory in static state and forwards key generation and public-key export to
 * native calls in Terminal, turning each key name into keysDir + "/" + name. The constructor must
 * run first: it stores the directory and calls the native init, and until then every path begins
 * with "null/". Finalizing any instance calls the native destroy.
 */
package com.zalneto.keymanager;

import com.zalneto.terminal.Terminal;

public class KeyManager {
	private static String keysDir;

    public KeyManager(String keysDir) {
		init(keysDir);
	}

	@Override
	protected void finalize() {
		destroy();
	}

    public static String getKeysDir() {
        return keysDir;
    }

    private static void init(String keysDir) {
		KeyManager.keysDir = keysDir;
        Terminal.keyManagerInit();
	}

	private static void destroy() {
        Terminal.keyManagerDestroy();
	}

	public static void setEntropyListener(KeyManagerEntropyListener listener) {
        Terminal.keyManagerSetEntropyListener(listener);
	}

	/**
	 * Returns the native result code unchanged, as do the other generate and export methods.
	 */
	public static int generateRSA(String name, String passphrase, String comment, int keylen, int exponent) {
        return Terminal.keyManagerGenerateRSA(getKeyPathForName(name), passphrase, comment, keylen, exponent);
	}

	public static int generateDSA(String name, String passphrase, String comment, int keylen) {
        return Terminal.keyManagerGenerateDSA(getKeyPathForName(name), passphrase, comment, keylen);
	}

	public static int generateEC(String name, String passphrase, String comment, int keylen) {
        return Terminal.keyManagerGenerateEC(getKeyPathForName(name), passphrase, comment, keylen);
	}

	public static int generateED(String name, String passphrase, String comment) {
        return Terminal.keyManagerGenerateED(getKeyPathForName(name), passphrase, comment);
	}

	public static int exportPublicKey(String name, String out_file) {
		return Terminal.exportPublicKey(getKeyPathForName(name), out_file);
	}

    public static String getKeyPathForName(String name) {
	    // The name is joined as given; for example, "id_rsa" under "/keys" gives "/keys/id_rsa".
	    return keysDir + "/" + name;
    }
}
