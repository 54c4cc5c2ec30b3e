/*
 * Extends the Telnet settings with user name, public key, and compression and agent flags, and
 * sets the type to SSH.
 */
package com.zalneto.sessionmanager;

import com.zalneto.terminal.TerminalSession;

public class SshHolder extends TelnetHolder {

    public String username;
    public String pubkey = "";
    public boolean compression = false;
    public boolean agent = false;

    public SshHolder(String host, String port, String user) {
    	super(host, port);
    	type = TerminalSession.TYPE_SSH;
    	username = user;
    }
}
