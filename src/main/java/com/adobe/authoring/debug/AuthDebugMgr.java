package com.adobe.authoring.debug;

import com.adobe.authoring.debug.djapi.wrappers.ThreadSafeBootstrap;
import com.adobe.authoring.debug.launching.AuthDebuggerCallbacks;
import com.adobe.authoring.debug.model.AuthDebugTarget;
import com.adobe.authoring.debug.model.AuthStackFrame;
import com.adobe.authoring.debug.model.AuthThread;
import com.adobe.authoring.debug.model.AuthVariable;
import com.adobe.authoring.debug.model.DebugElementNoLongerExistsException;
import com.adobe.authoring.debug.model.IAuthVariable;

import flash.localization.LocalizationManager;
import flash.swf.Tag;
import flash.swf.TagDecoder;
import flash.swf.TagHandler;
import flash.swf.tags.EnableDebugger;
import flash.swf.tags.FileAttributes;
import flash.tools.debugger.ApolloLaunchInfo;
import flash.tools.debugger.DebuggerLocalizer;
import flash.tools.debugger.Session;
import flash.tools.debugger.SessionManager;
import flash.tools.debugger.VersionException;
import flash.tools.debugger.events.FaultEvent;
import flash.tools.debugger.events.SwfLoadedEvent;
import flash.tools.debugger.events.SwfUnloadedEvent;
import flash.tools.debugger.events.TraceEvent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class AuthDebugMgr {

	/**
	 * Message types passed to nativeNotify as msgtype.
	 */
	public static final int MSG_OUTPUT = 0;
	public static final int MSG_TRACE = 1;
	public static final int MSG_FDBLISTENING = 2;
	public static final int MSG_SWFLOADED = 3;
	public static final int MSG_SWFUNLOADED = 4;
	public static final int MSG_CALLSTACKUPDATE = 5;
	public static final int MSG_VARIABLESUPDATE = 6;
	public static final int MSG_MEMBERSUPDATE = 7;
	public static final int MSG_EXPANDEDUPDATE = 8;
	public static final int MSG_SESSIONTERMINATED = 9;
	public static final int MSG_UPDATECONTROLSTATE = 10;
	public static final int MSG_FDBLAUNCHING = 11;
	public static final int MSG_BREAKPOINTNOTSET = 12;

	/**
	 * Error types passed to nativeError.
	 */
	public static final int ERR_GENCONNECTIONERROR = 0;
	public static final int ERR_DEBUGSOCKETINUSE = 1;
	public static final int ERR_SESSIONINPROGRESS = 2;
	public static final int ERR_SESSIONTIMEDOUT = 3;
	public static final int ERR_FILENOTFOUND = 4;
	public static final int ERR_SWFNOTDEBUGGABLE = 5;
	public static final int ERR_GENJAVAEXCEPTION = 6;

	/**
	 * Bit flags combined in the varFlags argument of doSetVariableFlags, and single values for
	 * doSetVariableFlag.
	 */
	public static final byte VAR_SHOWHEXDISPLAY = 0x01;
	public static final byte VAR_SHOWQUALIFIED = 0x02;
	public static final byte VAR_SHOWCONSTANTS = 0x04;
	public static final byte VAR_SHOWSTATICS = 0x08;
	public static final byte VAR_SHOWINACCESSIBLE = 0x10;

	PrintStream m_err;
	PrintStream m_out;
	// CHECKSTYLE IGNORE MemberName FOR NEXT 1 LINE
	String m_launchURI, m_playerURI;
	// CHECKSTYLE IGNORE MemberName FOR NEXT 1 LINE
	boolean m_swfLoaded, m_isMacOSX;

	// CHECKSTYLE IGNORE MemberName FOR NEXT 1 LINE
	ApolloLaunchInfo m_apolloLaunchInfo;
	// CHECKSTYLE IGNORE MemberName FOR NEXT 1 LINE
	boolean m_isApolloLaunch = false;

	// CHECKSTYLE IGNORE MemberName FOR NEXT 4 LINES
	boolean m_showQualifiedNames = true,
	        m_showHexDisplay = false,
	        m_showConstants = false,
	        m_showStatics = false,
	        m_showInaccessibleMembers = false;

	private AcceptThread fAcceptThread;
	private Thread fThread;

	// CHECKSTYLE IGNORE VisibilityModifier FOR NEXT 2 LINES
	private AuthDebugTarget fAuthDebugTarget;
	private AuthBkptMgr m_bkptMgr = new AuthBkptMgr();
	// CHECKSTYLE IGNORE VisibilityModifier FOR NEXT 1 LINE
	private AuthXMLWriter m_xmlWriter = new AuthXMLWriter();

	private static final LocalizationManager m_localizationManager;
	private static final AuthContextMgr m_contextMgr = new AuthContextMgr();

	static {
		m_localizationManager = new LocalizationManager();
		m_localizationManager.addLocalizer(new DebuggerLocalizer("flex.tools.debugger.cli.fdb."));
	}

	public static final String m_newline = System.getProperty("line.separator");
	// CHECKSTYLE IGNORE MemberName FOR NEXT 1 LINE
	public static final String m_systemEncoding = System.getProperty("file.encoding");
	public static final String m_macLaunchEncoding = "MacRoman"; //java-supported fdb SWF encoding on OS X

	private static AuthDebugMgr fAuthDebugMgr = null;

	/**
	* returns the singleton AuthDebugMgr
	*
	* @return the singleton AuthDebugMgr
	*/
	public static AuthDebugMgr getAuthMgr() {
		return fAuthDebugMgr;
	}

	/**
	* returns the singleton LocalizationManager
	*
	* @return the singleton LocalizationManager
	*/
	// CHECKSTYLE IGNORE DesignForExtension FOR NEXT 2 LINES
	public static LocalizationManager getLocalizationManager() {
		return m_localizationManager;
	}

	/**
	* returns the singleton AuthContextMgr
	*
	* @return the singleton AuthContextMgr
	*/
	public static AuthContextMgr getContextMgr() {
		return m_contextMgr;
	}

	/**
	* returns the AuthDebugMgr's bkptmgr
	*
	* @return the AuthDebugMgr's bkptmgr
	*/
	public AuthBkptMgr getBkptMgr() {
		return m_bkptMgr;
	}

	/**
	* returns the AuthDebugMgr's target
	*
	* @return the AuthDebugMgr's target
	*/
	public AuthDebugTarget getDebugTarget() {
		// Reads the target of the registered singleton, not of this instance.
		return fAuthDebugMgr.fAuthDebugTarget;
	}

	/**
	* used by the XML writer to determine whether the entire page should display qualified variable names or not
	*
	* @return true if qualified variable names should be displayed, false otherwise
	*/
	public boolean showQualifiedMembers() {
		return m_showQualifiedNames;
	}

	public boolean showHexDisplay() {
		return m_showHexDisplay;
	}

	public boolean showConstants() {
		return m_showConstants;
	}

	public boolean showStatics() {
		return m_showStatics;
	}

	public boolean showInaccessibleMembers() {
		return m_showInaccessibleMembers;
	}

	/**
	* constructor for the auth debug mgr; registers this instance as the singleton
	* and keeps the default output streams
	*
	*/
	public AuthDebugMgr()
	{
		m_swfLoaded = false;

		// determine if this is a mac os x system ...
		String osName = System.getProperty("os.name").toLowerCase();
		m_isMacOSX = osName.startsWith("mac os x");

		// until stuff comes to us for processing, save default outputs
		m_err = System.err;
		m_out = System.out;
		// The most recently constructed instance becomes the singleton that getAuthMgr returns;
		// before any construction getAuthMgr returns null.
		fAuthDebugMgr = this;
	}

	/**
	* sets up the launch URI and bkpts for the session
	*
	* @param fileToLaunch the file to launch
	* @param bkptInfo breakpoint information to set
	* @param varFlags the flags to determine which vars to look for
	* @return true if the launch info was set successfully; false otherwise
	*/
	boolean doSetLaunchInfo(String fileToLaunch, String bkptInfo, int varFlags)
	{
		boolean result = true;

		// A null file leaves the launch URI, breakpoints and flags unchanged.
		if (fileToLaunch != null)
		{
			m_launchURI = fileToLaunch;
			m_bkptMgr.setBkptXMLSource(bkptInfo);
			doSetVariableFlags(varFlags);
		}
		else
			result = false;

		return result;
	}

	/**
	* tell the debugger which player to launch
	*
	* @param pathToPlayer the file to launch
	* @return true if successful; false otherwise
	*/
	boolean doSetLaunchPlayerInfo(String pathToPlayer)
	{
		boolean result = true;

		if (pathToPlayer != null)
		{
			m_playerURI = pathToPlayer;
		}
		else
			result = false;

		return result;
	}

	/**
	* sets up an Apollo launch; empty arguments are left unset
	*
	* @param debugLauncher the location of the debug launcher
	* @param runtimeDir the location of the runtime directory
	* @param appContentRootDir the application content root directory
	* @param securityPolicy the location of the security policy
	* @return true
	*/
	boolean doSetApolloLaunchInfo(String debugLauncher, String runtimeDir, String appContentRootDir, String securityPolicy)
	{
		// The arguments must be non-null because length() is called on each one. An empty string
		// leaves the matching field unset. The method always returns true.
		m_isApolloLaunch = true;

		m_apolloLaunchInfo  = new ApolloLaunchInfo();

		if( m_apolloLaunchInfo != null )
		{
			if( debugLauncher.length() > 0 )
			{
				m_apolloLaunchInfo.apolloDebugLauncher = new File(debugLauncher);
			}

			if( runtimeDir.length() > 0 )
			{
				m_apolloLaunchInfo.apolloRuntimeDir = new File(runtimeDir);
			}

			if( appContentRootDir.length() > 0 )
			{
				m_apolloLaunchInfo.applicationContentRootDir = new File(appContentRootDir);
			}

			if( securityPolicy.length() > 0 )
			{
				m_apolloLaunchInfo.apolloSecurityPolicy = new File(securityPolicy);
			}
		}

		return m_isApolloLaunch;
	}

	void doSetVariableFlag(int varFlag, boolean varVal, int stackIndex)
	{
		boolean reloadVars = false;
		// An unknown flag changes nothing and does not reload the variables.
		switch(varFlag)
		{
		case VAR_SHOWHEXDISPLAY:
				m_showHexDisplay = varVal;
				reloadVars = true;
				break;
			case VAR_SHOWQUALIFIED:
				m_showQualifiedNames = varVal;
				reloadVars = true;
				break;
			case VAR_SHOWCONSTANTS:
				m_showConstants = varVal;
				reloadVars = true;
				break;
			case VAR_SHOWSTATICS:
				m_showStatics = varVal;
				reloadVars = true;
				break;
			case VAR_SHOWINACCESSIBLE:
				m_showInaccessibleMembers = varVal;
				reloadVars = true;
				break;
			default:
				break;
		}

		if(reloadVars)
			doRequestVars(stackIndex);
	}

	/**
	 * Every flag is overwritten, including the default-true qualified names. For example, 0x06
	 * turns on qualified names and constants and turns the other three off.
	 */
	void doSetVariableFlags(int varFlags)
	{
		m_showHexDisplay = (varFlags & VAR_SHOWHEXDISPLAY) == VAR_SHOWHEXDISPLAY;
		m_showQualifiedNames = (varFlags & VAR_SHOWQUALIFIED) == VAR_SHOWQUALIFIED;
		m_showConstants = (varFlags & VAR_SHOWCONSTANTS) == VAR_SHOWCONSTANTS;
		m_showStatics = (varFlags & VAR_SHOWSTATICS) == VAR_SHOWSTATICS;
		m_showInaccessibleMembers = (varFlags & VAR_SHOWINACCESSIBLE) == VAR_SHOWINACCESSIBLE;

	}

	/**
	* connects to the player and launches the session on a separate thread
	*
	* @param launchPlayer indicates whether the player or browser needs to be launched
	* @return true if the launch was started, false otherwise
	*/
	boolean doRun(boolean launchPlayer) throws IOException
	{
		if (continueWithLaunch() == false)
			return false;

		if( m_launchURI != null )
		{
			launchAcceptThread(launchPlayer);
			return true;
		}
		else
			return false;
	}

	/**
	* launches the player and connects to it on a separate thread
	*
	* @return true if the launch was started, false otherwise
	*/
	boolean doRunLaunch() throws IOException
	{
		if (continueWithLaunch() == false)
			return false;

		if( m_launchURI != null )
		{
			launchAcceptThread(true);
			return true;
		}
		else
			return false;
	}

	/**
	* waits for a player connection on a separate thread
	*
	* @return true if listening was started, false otherwise
	*/
	boolean doRunAccept() throws IOException
	{
		if (continueWithLaunch() == false)
			return false;

		if( m_launchURI != null )
		{
			launchAcceptThread(false);
			return true;
		}
		else
			return false;
	}

	public void doResume() {
		getDebugTarget().resume();
	}

	public void doPause() {
		getDebugTarget().suspend();
	}

	public void doDisconnect() {
		// When connected, breakpoints are shut down before the target. Otherwise a listening
		// session manager is stopped so a pending accept ends.
		if (haveConnection()) {
			m_bkptMgr.shutdown();
			getDebugTarget().shutdown();
		}
		else
		{
			// stopListening() can throw IOException
			try {
				SessionManager mgr = ThreadSafeBootstrap.sessionManager();
				if (mgr != null && mgr.isListening()) {
					mgr.stopListening();
				}
			} catch (IOException ioe) {
				// do nothing
			}
		}
	}

	public void doStepInto() {
		getDebugTarget().stepInto();
	}

	public void doStepOver() {
		getDebugTarget().stepOver();
	}

	public void doStepOut() {
		getDebugTarget().stepReturn();
	}

	public void doRequestVars(int stackIndex) {
		AuthStackFrame stackFrame = getStackFrameAtIndex(stackIndex);
		if(stackFrame == null)
			return;

		String outXML = m_xmlWriter.dumpStackFrameVars(stackFrame);
		getAuthMgr().notify(outXML, MSG_VARIABLESUPDATE);
	}

	public void doRequestTopLevelMembers(int stackIndex, int varID) {
		AuthStackFrame stackFrame = getStackFrameAtIndex(stackIndex);
		if(stackFrame == null)
			return;

		String outXML = m_xmlWriter.dumpRequestedTopLevelMembers(stackFrame, varID);
		notify(outXML, MSG_MEMBERSUPDATE);
	}

	public void doRequestMembers(int stackIndex, int[] varNestingID) {
		AuthStackFrame stackFrame = getStackFrameAtIndex(stackIndex);
		if(stackFrame == null)
			return;

		String outXML = m_xmlWriter.dumpRequestedMembers(stackFrame, varNestingID);
		getAuthMgr().notify(outXML, MSG_MEMBERSUPDATE);
	}

	public void doRequestExpandedMembers(int stackIndex, int[] requestedIDs, int[] expandedIDs) {
		AuthStackFrame stackFrame = getStackFrameAtIndex(stackIndex);
		if(stackFrame == null)
			return;

		String outXML = m_xmlWriter.dumpRequestedExpandedMembers(stackFrame, requestedIDs, expandedIDs);
		getAuthMgr().notify(outXML, MSG_EXPANDEDUPDATE);
	}

	public void doSetTopLevelVariable(String varName, String newVal) {
		// Values are set only in the top frame. Failures from setValue are discarded.
		AuthStackFrame stackFrame = getStackFrameAtIndex(0);
		if(stackFrame == null)
			return;

		IAuthVariable[] varList = stackFrame.getVariables();
		AuthVariable aVar = m_contextMgr.lookupVariableByName(varName, varList);

		try {
			aVar.setValue(newVal);
		}
		catch (AuthDebugException ade) {
		}
	}

	public void doSetVariable(int[] nestingFilter, String varName, String newVal) {
		AuthStackFrame stackFrame = getStackFrameAtIndex(0);
		if(stackFrame == null)
			return;

		AuthVariable parentVar = m_contextMgr.lookupRequestedVariable(stackFrame, nestingFilter, false);
		AuthVariable aVar = m_contextMgr.lookupVariableByName(varName, parentVar.getNestedMembers());

		try {
			aVar.setValue(newVal);
		}
		catch (AuthDebugException ade) {
		}
	}

	public void doSetSingleBreak(String module, int line) {
		m_bkptMgr.setSingleBreak(module, line);
	}

	public void doRemoveSingleBreak(String module, int line) {
		m_bkptMgr.removeSingleBreak(module, line);
	}

	public void doSetMultipleBreaks(String module, int[] lineNumbers) {
		m_bkptMgr.setMultipleBreaks(module, lineNumbers);
	}

	public void doRemoveMultipleBreaks(String module, int[] lineNumbers) {
		m_bkptMgr.removeMultipleBreaks( module, lineNumbers);
	}

	public boolean checkPaused() {
		// Reports paused until the first SWF has loaded.
		if(m_swfLoaded == false)
			return true;

		return false;
	}

	boolean continueWithLaunch()
	{
		// An already connected session is never replaced.
		if( haveConnection() )
		{
			err(getLocalizationManager().getLocalizedTextString("sessionInProgress"), AuthDebugMgr.ERR_SESSIONINPROGRESS);
			return false;
		}

		if( swfIsDebuggable() == false )
		{
			// The error type alone identifies the failure; no text is sent.
			err("", AuthDebugMgr.ERR_SWFNOTDEBUGGABLE);
			return false;
		}

		return true;
	}

	boolean swfIsDebuggable()
	{
		boolean isDebuggable = false;

		try
		{
			isDebuggable = checkSwfIsDebuggable(m_launchURI);
		}
		catch (AuthDebugException ade)
		{
		}

		return isDebuggable;
	}

	public void createAuthDebugTarget(Session s) {
		initSession(s);

		try {
			fAuthDebugTarget = new AuthDebugTarget(m_launchURI, s);
		} catch (AuthDebugException ade) {
			fAuthDebugTarget = null;
			err(ade.getMessage(), ERR_GENCONNECTIONERROR);
		}
	}

	private void initSession(Session s) {
		// get the filename cache going
		m_bkptMgr.initFileInfoCache(s);

		try
		{
			// A VersionException is ignored, so the session is still used.
			s.bind();
		}
		catch (VersionException ve)
		{
		}
	}

	public void handleHalt(AuthThread authThread) {
		AuthStackFrame[] stack = authThread.getStackFrames();

		StringBuffer sb = new StringBuffer();
		// The call stack is sent first, then the control states, then the top frame's variables if
		// there is a top frame.
		AuthStackFrame topFrame = m_xmlWriter.dumpCallStack(sb, stack);
		notify(sb.toString(), MSG_CALLSTACKUPDATE);

		// dump state of buttons
		sb = new StringBuffer();
		m_xmlWriter.dumpPanelControlStates(sb, authThread);
		notify(sb.toString(), MSG_UPDATECONTROLSTATE);

		if(topFrame != null)
		{
			String outXML = m_xmlWriter.dumpStackFrameVars(topFrame);
			getAuthMgr().notify(outXML, MSG_VARIABLESUPDATE);
		}
	}

	private AuthStackFrame getStackFrameAtIndex(int fdbStackIndex) {
		AuthThread main = getDebugTarget().getMainThread();
		AuthStackFrame[] stack = main.getStackFrames();

		// Index 0 is the top of the stack. An out-of-range index yields null, and callers then
		// return without sending anything.
		if( fdbStackIndex < 0 || fdbStackIndex >= stack.length )
			return null;

		return stack[fdbStackIndex];
	}

	public void notifyTraceEvent(TraceEvent e) {
		notify(e.information, MSG_OUTPUT);
	}

	public void notifySwfLoaded(SwfLoadedEvent evt) {
		m_swfLoaded = true;

		// strip off query params if any
		int i = evt.path.lastIndexOf('?');
		// Drops everything from the last '?', so "a.swf?x=1" is reported as "a.swf".
		String longName = ( i > -1 ) ? evt.path.substring(0, i) : evt.path;

		StringBuffer buf = new StringBuffer();
		buf.append(m_localizationManager.getLocalizedTextString("linePrefixWhenSwfLoaded"));
		buf.append(' ');
		buf.append(longName);
		buf.append(" - ");
		buf.append(evt.swfSize);
		notify(buf.toString(), MSG_SWFLOADED);
	}

	public void notifySwfUnloaded(SwfUnloadedEvent evt) {
		// strip off query params if any
		int i = evt.path.lastIndexOf('?');
		String longName = ( i > -1 ) ? evt.path.substring(0, i) : evt.path;

		StringBuffer buf = new StringBuffer();
		buf.append(m_localizationManager.getLocalizedTextString("linePrefixWhenSwfUnloaded"));
		buf.append(' ');
		buf.append(longName);

		// Only the SWF at index 0 raises MSG_SWFUNLOADED; the others are reported as plain output.
		if( evt.index == 0 ) {
			notify(buf.toString(), MSG_SWFUNLOADED);
		} else {
			notify(buf.toString(), MSG_OUTPUT);
		}
	}

	public void notifyFaultEvent(FaultEvent e) {
		notify(e.information, MSG_OUTPUT);
		// An empty stack trace is not sent.
		if (e.stackTrace().length() > 0) {
			notify(e.stackTrace(), MSG_OUTPUT);
		}
	}

	boolean isConnectionLost() {
		boolean lost = false;

		try {
			// Is true only when a session exists and is disconnected. No target, no session, or a
			// vanished element all count as not lost.
			lost = ((getDebugTarget() != null) && (getDebugTarget().getSession()) != null && !getDebugTarget().getSession().isConnected());
		} catch (DebugElementNoLongerExistsException e) {
		}
		return lost;
	}

	boolean haveConnection() {
		boolean have = false;

		try {
			// Is false when there is no target or session, or when the element no longer exists.
			have = ((getDebugTarget() != null) && (getDebugTarget().getSession()) != null && getDebugTarget().getSession().isConnected());
		} catch (DebugElementNoLongerExistsException e) {
		}
		return have;
	}

    // public interface
    public void err(String s, int errType)
    {
		error(s, errType);
    }

    // forwards an error to native code
    public void error( String msg, int msgtype)
    {
		// Only the type reaches native code; the message text is dropped.
		nativeError(msgtype);
    }

	// notifies native of an error
	native void nativeError(int errType);

	// prints output and forwards it to native
	public void out(String s)
	{
		// Avoids adding a second newline when the text already ends with one; an empty string
		// prints as a blank line.
		if( s.length() > 0 && s.charAt(s.length() - 1) == '\n' )
			m_out.print(s);
		else
			m_out.println(s);

		notify(s, MSG_OUTPUT);
	}

	// alerts native of info requiring action
	public void notify(String msg, int msgtype)
	{
		try
		{
			// Native code always receives UTF-8 bytes. Every Java platform must support UTF-8, so
			// the catch is not expected to run.
			byte[] byteArray = msg.getBytes("UTF-8");
			nativeNotify(byteArray, msgtype);
		}
		catch(UnsupportedEncodingException e)
		{
		}
	}

	native void nativeNotify(byte[] msg, int msgtype);

	// simple jvm memory usage printer
	static String uft() {
		Runtime rt = Runtime.getRuntime();
		long free = rt.freeMemory();
		long total = rt.totalMemory();
		// For example, a total of 64,000,000 with 16,000,000 free reports 48,000,000 used, with
		// grouping from the default locale.
		long used = total - free;
		NumberFormat nf = NumberFormat.getInstance();
		return "Used "+nf.format(used)+" - free "+nf.format(free)+" - total "+nf.format(total);
	}

	public static String getUniqueIdentifier() {
		return "com.adobe.authoring.debug";
	}

	public static void log(String s) {
	}

	public static void log(Throwable e) {
	}

	public static void log(String s, Throwable e) {
	}

	//
	// adjust system JVM encoding (Macintosh only)
	//

	// switches the JVM file encoding before a launch and restores it afterwards
	protected void toggleSystemEncoding(boolean beforeLaunch)
	{
		if(!m_isMacOSX)
			return;

		if(beforeLaunch)
		{
			// m_systemEncoding is read once at class load, so a later restore always returns to
			// the startup value.
			if(m_systemEncoding.compareTo(m_macLaunchEncoding) != 0)
			{
				System.setProperty("file.encoding", m_macLaunchEncoding);
			}
		}
		else
		{
			System.setProperty("file.encoding", m_systemEncoding);
		}
	}

	// -----------------------------------------------------------------------------------------------
	//
	// threaded "accept" scheme code
	//

	protected void launchAcceptThread(boolean launchPlayer)
	{
		// The JVM file encoding is switched only when a player is launched. The accept thread
		// switches it back after each launch attempt.
		if(launchPlayer)
			toggleSystemEncoding(true);

		fAcceptThread = new AcceptThread(m_launchURI, launchPlayer, m_playerURI, m_isApolloLaunch, m_apolloLaunchInfo);
		fThread = new Thread(fAcceptThread, "AcceptThread");
        fThread.start();
	}

	private class AcceptThread implements Runnable
	{
		private String fLaunchURI;
		private String fPlayerURI;
		private boolean fLaunchPlayer;
		private boolean fIsApollo;
		private ApolloLaunchInfo fApolloLaunchInfo;
		private boolean fAcceptResult;
		private boolean fAcceptException;
		private Session fAcceptedSession;
		/**
		 * Milliseconds to wait between accept attempts.
		 */
		private int	fSleepLength = 25;

		/**
		 * Copies the launch settings when the thread is created, so later calls to the setters do
		 * not affect a running accept.
		 */
		public AcceptThread(String uri, boolean launchPlayer, String playerURI, boolean isApollo, ApolloLaunchInfo apolloLaunchInfo)
		{
			fLaunchURI = uri;
			fPlayerURI = playerURI;
			fLaunchPlayer = launchPlayer;
			fIsApollo = isApollo;
			fApolloLaunchInfo = apolloLaunchInfo;
			fAcceptResult = false;
			fAcceptException = false;
		}

		/**
		 * createAuthDebugTarget runs on this accept thread, not on the caller of
		 * launchAcceptThread.
		 */
		public void run()
		{
			boolean success = eventLoop();
			if( success )
				getAuthMgr().createAuthDebugTarget(fAcceptedSession);
		}

		private boolean eventLoop()
		{
			// Repeats until a session is obtained or a caught I/O error sets fAcceptException. A
			// null session with no exception retries after fSleepLength ms. An exception reaching
			// the outer catch is reported but sets neither flag, so the loop also retries.
			do
			{
				try
				{
					SessionManager mgr = ThreadSafeBootstrap.sessionManager();
					try
					{
						mgr.startListening();
						if( fLaunchURI != null )
						{
							if( fIsApollo && fApolloLaunchInfo != null )
							{
								getAuthMgr().notify(fLaunchURI, MSG_FDBLAUNCHING);
								fAcceptedSession = mgr.launch(fLaunchURI, fApolloLaunchInfo, true, null);
							}
							else if(fLaunchPlayer)
							{
								// if a player was specified, use it for the launch
								if(fPlayerURI != null)
								{
									AuthDebuggerCallbacks specifiedPlayerCallbacks = new AuthDebuggerCallbacks();
									specifiedPlayerCallbacks.setHttpExe(fPlayerURI);
									specifiedPlayerCallbacks.setPlayerExe(fPlayerURI);
									mgr.setDebuggerCallbacks(specifiedPlayerCallbacks);
								}
								getAuthMgr().notify(fLaunchURI, MSG_FDBLAUNCHING);
								fAcceptedSession = mgr.launch(fLaunchURI, null, true, null);
							}
							else
							{
								getAuthMgr().notify(fLaunchURI, MSG_FDBLISTENING);
								fAcceptedSession = mgr.accept(null);
							}

							if( fAcceptedSession != null )
								fAcceptResult = true;
						}
					}
					catch (FileNotFoundException fnf)
					{
						Map args = new HashMap();
						args.put("uri", fLaunchURI);
						err(getLocalizationManager().getLocalizedTextString("fileDoesNotExist", args), AuthDebugMgr.ERR_FILENOTFOUND);
						fAcceptException = true;
					}
					catch (SocketTimeoutException ste)
					{
						err(getLocalizationManager().getLocalizedTextString("failedToConnect"), AuthDebugMgr.ERR_SESSIONTIMEDOUT);
						fAcceptException = true;
					}
					catch (BindException e)
					{
						err(e.getMessage(), AuthDebugMgr.ERR_DEBUGSOCKETINUSE);
						fAcceptException = true;
					}
					catch (IOException io)
					{
						err(io.getMessage(), AuthDebugMgr.ERR_GENCONNECTIONERROR);
						fAcceptException = true;
					}
					finally
					{
						// Runs on every pass, so each retry calls startListening again from a
						// stopped state.
						mgr.stopListening();

						// restores the encoding that launchAcceptThread switched for a player launch
						if(fLaunchPlayer)
							toggleSystemEncoding(false);
					}

					// pause briefly before retrying
					try
					{
						Thread.sleep(fSleepLength);
					}
					catch (InterruptedException ignore)
					{
				    }
				}
				catch (Exception e)
				{
					err( e.getMessage(), AuthDebugMgr.ERR_GENCONNECTIONERROR);
				}
			}
			while( fAcceptResult == false && fAcceptException == false );

			return fAcceptResult;
		}
	}

	private boolean checkSwfIsDebuggable(String launchURI) throws AuthDebugException
	{
		boolean continueLaunch = true;
		try (BufferedInputStream urlInputStream  = new BufferedInputStream(GetInputStreamForURI(launchURI)))
		{
			// Only a stream that starts with a SWF signature and then lacks the debugger tag stops
			// the launch. Input that is not a SWF, such as a page, goes ahead.
			if ( mayBeSwf(urlInputStream) && isSwfDebuggable(urlInputStream) == false)
			{
				continueLaunch = false;
			}
		}
		catch (IOException ioe)
		{
			// ignore for the moment
		}

		return continueLaunch;
	}

	public static boolean mayBeSwf(InputStream in)
	{
		DataInputStream data = new DataInputStream(in);
		byte b[] = new byte[3];
		// The mark and reset leave the stream at its start, so isSwfDebuggable can parse the same
		// stream from the first byte afterwards. This needs a stream that supports mark, such as
		// the BufferedInputStream in checkSwfIsDebuggable.
		data.mark(b.length);
		try
		{
			data.readFully(b);
		}
		catch ( EOFException ex )
		{
			// Fewer than three bytes cannot hold a signature, so the stream is not a SWF.
			return false;
		}
		catch ( IOException ioEx )
		{
			// If a read error occurs, still go ahead and try to deserialize, until we can
			// get something to mark/reset.
			return true;
		}
		try
		{
			data.reset();
		}
		catch ( IOException ex )
		{
			// If we can't even reset, then unfortunately, we won't be able to process this for FDB.
			// We'll end up trying to deserialize it anyway.
			return true;
		}

		// CWS or FWS means it's a swf, just an uncompressed one or a compressed one
		if 	(
				(b[0] == (byte) 'C' && b[1] == (byte) 'W'&& b[2] == (byte) 'S') ||
				(b[0] == (byte) 'F' && b[1] == (byte) 'W'&& b[2] == (byte) 'S')
			)
		{
			return true;
		}
		return false;
	}

	/** Simple exception to indicate that the parsing should be cancelled as soon as
	 *  possible.
	 */
    private static class AbortSwfParseException extends RuntimeException
    {
		private static final long serialVersionUID = 1370426084618318381L;
	}

	/**
	 * This private class implements the visitor pattern to determine if the SWF is
	 * debuggable. If the EnableDebugger2 tag exists then it's debuggable.
	 */
	private static class DebugTagChecker extends TagHandler
	{
		public static final int DEBUGGABLE = 1;
		public static final int NOT_DEBUGGABLE = 2;
		public static final int ERROR_PARSING_SWF = 3;
		/**
		 * Starts as NOT_DEBUGGABLE, so a SWF that parses to the end without the tag is refused.
		 */
		public int swfStatus = NOT_DEBUGGABLE;

		public DebugTagChecker()
		{
		}

		@Override
		public void fileAttributes(FileAttributes tag)
		{
			if(!tag.actionScript3)
				;
		}

		@Override
		public void enableDebugger2(EnableDebugger tag)
		{
			// success
			swfStatus = DEBUGGABLE;
			// abort as soon as possible
			throw new AbortSwfParseException(); // this is silently discarded
		}

		@Override
		public void error(String msg)
		{
			// simply set status to ERROR_PARSING_SWF
			swfStatus = ERROR_PARSING_SWF;
		}

		@Override
		public void any(Tag tag)
		{
		}
	}

	/**
	 * Parses the given SWF to determine if it is debuggable.
	 * @param in the SWF stream
	 * @return true if the SWF contains a EnableDebugger2 tag
	 * @throws IOException if there is a file access error
	 */
	public static boolean isSwfDebuggable(InputStream in) throws IOException
	{
		DebugTagChecker debugTagChecker = new DebugTagChecker();

		TagDecoder t = new TagDecoder(in);
		try
		{
			t.parse(debugTagChecker);
		}
		catch (AbortSwfParseException e)
		{
		}

		// Only a seen debugger tag gives true. A parse error reported before that tag is
		// overwritten by it; ERROR_PARSING_SWF and the default both give false.
		return debugTagChecker.swfStatus == DebugTagChecker.DEBUGGABLE;
	}

	private InputStream GetInputStreamForURI(String launchURI)
	{
		// The URI is treated as a local file path; when no such file exists this returns null.
		File	f = new File(launchURI);

		if( f.exists() )
		{
			try
			{
				return new FileInputStream(f);
			}
			catch (FileNotFoundException fnf)
			{
				fnf.printStackTrace();
			}
		}

		return null;
	}

}
