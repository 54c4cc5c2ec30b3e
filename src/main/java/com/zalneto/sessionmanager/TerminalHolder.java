/*
 * Describes one saved session and can bind a live TerminalSession, listening to it so that
 * connect, disconnect and title events update connected and reach the FragmentSessionManager held
 * in delegate. setSession moves the listener registration from the old session to the new one.
 */
package com.zalneto.sessionmanager;

import com.zalneto.terminal.SessionListener;
import com.zalneto.terminal.TerminalSession;

import java.lang.ref.WeakReference;

public class TerminalHolder implements SessionListener{

	public long date;
    public String name;
    public boolean permanent = true;
    public boolean connected = false;
    public int type = TerminalSession.TYPE_LOCAL;
    /**
     * Weak, so a holder does not keep the manager alive; each callback checks both the reference
     * and its target before forwarding.
     */
    public WeakReference<FragmentSessionManager> delegate;
    
    private TerminalSession session;
    
    public String getTitle() {
    	return session != null ? session.getTitle() : "";
    }
    
    public void setSession(TerminalSession _session) {
    	if (session != null) {
    		session.removeListener(this);
    		session = null;
    	}
    	session = _session;
    	if (session != null) {
    		session.addListener(this);
    	} else {
    		// With no session bound, no disconnect event can arrive, so connected is cleared here.
    		connected = false;
    	}
    }

    @Override
    protected void finalize() {
        if (session != null) {
        	session.removeListener(this);
        }
    }

    public TerminalSession getSession() {
        return session;
    }
    
	@Override
	public void onConnect() {
		connected = true;
		if (delegate != null && !delegate.isEnqueued()) {
			FragmentSessionManager manager = delegate.get();
			if (manager != null) {
				manager.onConnect(this);
			}
		}
	}

	@Override
	public void onDisconnect() {
		connected = false;
		if (delegate != null && !delegate.isEnqueued()) {
			FragmentSessionManager manager = delegate.get();
			if (manager != null) {
				manager.onDisconnect(this);
			}
		}
	}

	@Override
	public void onTitleChanged(String title) {
		if (delegate != null && !delegate.isEnqueued()) {
			FragmentSessionManager manager = delegate.get();
			if (manager != null) {
				manager.onTitleChanged(this, title);
			}
		}
	}
}
