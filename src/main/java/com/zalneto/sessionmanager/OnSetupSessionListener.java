package com.zalneto.sessionmanager;

public interface OnSetupSessionListener {
	/**
	 * Receives the previous and the new holder of a session together with its list position.
	 */
	void onClick(TerminalHolder previousHolder, TerminalHolder currentHolder, int position);
}
