package com.adobe.authoring.debug;

import flash.tools.debugger.Location;
import flash.tools.debugger.Session;
import flash.tools.debugger.SourceFile;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps the breakpoints as module and line; a breakpoint whose file is not loaded yet stays pending.
 */
public class AuthBkptMgr {
	private static class Bkpt {
		String module;
		int line;
		/** null while pending */
		Location location;
	}

	private List<Bkpt> m_bkpts = new ArrayList<Bkpt>();
	private Session m_session;

	/**
	 * replaces the breakpoints with those of &lt;breakpoints&gt;&lt;breakpoint module="movie.as" line="5"/&gt;...
	 *
	 * @param xml the breakpoints, or null or empty for none
	 */
	public synchronized void setBkptXMLSource(String xml) {
		m_bkpts.clear();
		if (xml == null || xml.length() == 0)
			return;
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName("breakpoint");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				setSingleBreak(e.getAttribute("module"), Integer.parseInt(e.getAttribute("line")));
			}
		} catch (Exception e) {
			AuthDebugMgr.log("bad breakpoint XML", e);
		}
	}

	/**
	 * takes the new session; every breakpoint is pending until its file loads
	 */
	public synchronized void initFileInfoCache(Session s) {
		m_session = s;
		for (Bkpt b : m_bkpts)
			b.location = null;
	}

	/**
	 * forgets the session and keeps the breakpoints for the next one
	 */
	public synchronized void shutdown() {
		m_session = null;
	}

	/**
	 * sets the pending breakpoints of the files just loaded
	 */
	public synchronized void setPendingBreaks(SourceFile[] loaded) {
		for (Bkpt b : m_bkpts)
			if (b.location == null)
				set(b, loaded);
	}

	private void set(Bkpt b, SourceFile[] files) {
		for (SourceFile f : files)
			if (f.name.equals(b.module) && m_session != null) {
				b.location = m_session.setBreakpoint(f.id, b.line);
				if (b.location == null)
					AuthDebugMgr.getAuthMgr().notify("<breakpoint module=\"" + AuthXMLWriter.escape(b.module)
							+ "\" line=\"" + b.line + "\"/>", AuthDebugMgr.MSG_BREAKPOINTNOTSET);
			}
	}

	public synchronized void setSingleBreak(String module, int line) {
		for (Bkpt b : m_bkpts)
			if (b.module.equals(module) && b.line == line)
				return;
		Bkpt b = new Bkpt();
		b.module = module;
		b.line = line;
		m_bkpts.add(b);
		if (m_session != null)
			set(b, m_session.getSourceList());
	}

	public synchronized void removeSingleBreak(String module, int line) {
		for (Iterator<Bkpt> i = m_bkpts.iterator(); i.hasNext();) {
			Bkpt b = i.next();
			if (b.module.equals(module) && b.line == line) {
				if (b.location != null && m_session != null)
					m_session.clearBreakpoint(b.location);
				i.remove();
			}
		}
	}

	public void setMultipleBreaks(String module, int[] lineNumbers) {
		for (int line : lineNumbers)
			setSingleBreak(module, line);
	}

	public void removeMultipleBreaks(String module, int[] lineNumbers) {
		for (int line : lineNumbers)
			removeSingleBreak(module, line);
	}
}
