/*
 * Holds the host, port and environment string of a Telnet session and sets its type, which
 * SshHolder overrides.
 */
package com.zalneto.sessionmanager;

import com.zalneto.terminal.TerminalSession;

public class TelnetHolder extends TerminalHolder {

	public String host;
    public String port;
    public String env = "";
    
    public TelnetHolder(String host, String port) {
    	super();
    	type = TerminalSession.TYPE_TELNET;
    	this.host = host;
    	this.port = port;
    }

    /**
     * Falls back to "host:port" only when the session gives no title and both parts are non-empty.
     */
    @Override
    public String getTitle() {
    	String base = super.getTitle();
    	if (base.isEmpty() && !host.isEmpty() && !port.isEmpty()) {
    		return host + ":" + port;
    	}
    	return base;
    }
}
