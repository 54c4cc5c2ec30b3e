/*
 * Callbacks handed to the native key manager by KeyManager.setEntropyListener.
 */
package com.zalneto.keymanager;

public interface KeyManagerEntropyListener {
	void start();
	void stop();
	void progress(int percent);
	int next();
}
