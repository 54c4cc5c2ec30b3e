package com.zalneto.sessionmanager;

public interface OnSetupSessionListener {
	/**
	 * Receives the previous and the new holder of a session together with delete_flags.
	 */
	void onClick(TerminalHolder old, TerminalHolder newH, int delete_flags);
}
