/*
 * Wraps a connected debugger session. The constructor starts a thread that runs run(), which
 * drains the session's events and hands each one to AuthDebugMgr until the session is disconnected
 * with no events left. The control methods all go through getSession, which throws once that loop
 * has ended, so a call made after the end fails instead of reaching the closed session.
 */
package com.adobe.authoring.debug.model;

import com.adobe.authoring.debug.AuthDebugException;
import com.adobe.authoring.debug.AuthDebugMgr;

import flash.tools.debugger.Session;
import flash.tools.debugger.events.BreakEvent;
import flash.tools.debugger.events.DebugEvent;
import flash.tools.debugger.events.FaultEvent;
import flash.tools.debugger.events.SwfLoadedEvent;
import flash.tools.debugger.events.SwfUnloadedEvent;
import flash.tools.debugger.events.TraceEvent;

/**
 * A connected player: hands its events to the AuthDebugMgr until the session ends.
 */
public class AuthDebugTarget implements Runnable {
	private String m_launchURI;
	private Session m_session;
	private AuthThread m_mainThread = new AuthThread(this);
	/**
	 * Written by the polling thread and read by callers on other threads, hence volatile.
	 */
	private volatile boolean m_terminated;

	/**
	 * @throws AuthDebugException if the session is not connected
	 */
	public AuthDebugTarget(String launchURI, Session session) throws AuthDebugException {
		if (!session.isConnected())
			throw new AuthDebugException("The player is not connected.");
		m_launchURI = launchURI;
		m_session = session;
		new Thread(this, "AuthDebugTarget").start();
	}

	/**
	 * polls the session's events every 25 ms until it ends
	 */
	public void run() {
		AuthDebugMgr mgr = AuthDebugMgr.getAuthMgr();
		// Events still queued after a disconnect are delivered before the loop ends.
		while (m_session.isConnected() || m_session.getEventCount() > 0) {
			DebugEvent e;
			while ((e = m_session.nextEvent()) != null) {
				if (e instanceof TraceEvent)
					mgr.notifyTraceEvent((TraceEvent) e);
				else if (e instanceof FaultEvent)
					mgr.notifyFaultEvent((FaultEvent) e);
				else if (e instanceof SwfUnloadedEvent)
					mgr.notifySwfUnloaded((SwfUnloadedEvent) e);
				else if (e instanceof BreakEvent)
					mgr.handleHalt(m_mainThread);
				else if (e instanceof SwfLoadedEvent) {
					SwfLoadedEvent loaded = (SwfLoadedEvent) e;
					mgr.notifySwfLoaded(loaded);
					// The breakpoints of the newly loaded sources are set before any resume, so
					// the first movie cannot run past them.
					mgr.getBkptMgr().setPendingBreaks(loaded.sources);
					if (loaded.index == 0)
						resume();
				}
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException ie) {
			}
		}
		// Set before the notice, so a handler of the termination already gets the exception from
		// getSession.
		m_terminated = true;
		mgr.notify(m_launchURI, AuthDebugMgr.MSG_SESSIONTERMINATED);
	}

	/**
	 * @throws DebugElementNoLongerExistsException once the session has ended
	 */
	public Session getSession() {
		if (m_terminated)
			throw new DebugElementNoLongerExistsException("The debug session has ended.");
		return m_session;
	}

	public AuthThread getMainThread() {
		return m_mainThread;
	}

	public void resume() {
		getSession().resume();
	}

	public void suspend() {
		getSession().suspend();
	}

	public void stepInto() {
		getSession().stepInto();
	}

	public void stepOver() {
		getSession().stepOver();
	}

	public void stepReturn() {
		getSession().stepOut();
	}

	public void shutdown() {
		getSession().terminate();
	}
}
