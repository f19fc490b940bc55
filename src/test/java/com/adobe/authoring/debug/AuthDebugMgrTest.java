/*
 * Drives AuthDebugMgr through the do methods a host would call and checks the notices it sends
 * back. The notices reach the test through Recorder's queue, and next and await drop anything
 * ahead of the message they wait for, so each test reads its expected notices in order. Most tests
 * run the script built in setUp. The breakpoints and expected frames refer to its line numbers,
 * and its frame-level variables sit at list positions n 0, s 1, c 2, t 3, p 4 and o 5.
 */
package com.adobe.authoring.debug;

import static com.adobe.authoring.debug.AuthDebugMgr.*;
import static org.junit.Assert.*;

import com.adobe.authoring.debug.djapi.wrappers.ThreadSafeBootstrap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives AuthDebugMgr as the host does, against the player stand-in. */
public class AuthDebugMgrTest {
	/**
	 * Overrides the two native callbacks and queues each notice as "type text" or "error type";
	 * the queue is a blocking one because notices arrive from the session and accept threads.
	 */
	static class Recorder extends AuthDebugMgr {
		LinkedBlockingQueue<String> m_got = new LinkedBlockingQueue<String>();

		void nativeNotify(byte[] msg, int msgtype) {
			m_got.add(msgtype + " " + new String(msg, StandardCharsets.UTF_8));
		}

		void nativeError(int errType) {
			m_got.add("error " + errType);
		}
	}

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	private Recorder m;
	private String m_swf;

	@Before
	public void setUp() throws Exception {
		m = new Recorder();
		m.doSetLaunchPlayerInfo("stubs/player");
		m_swf = script("var n = 31", "var s = \"a<b\"", "const c = 1.5", "static var t = \"t\"", "private var p = false",
				"var o = {}", "o.inner = {}", "o.inner.size = 3", "function grow() {", "var g = true", "o.inner.size = 4", "}",
				"grow()", "grow()", "trace(o.inner.size)", "trace(n)", "throw s");
	}

	@After
	public void tearDown() throws Exception {
		// Ends a session a test left open and waits for its end, so the next test can launch.
		if (m.haveConnection()) {
			m.doDisconnect();
			await(MSG_SESSIONTERMINATED);
		}
	}

	/** writes t.as beside a copy of the example movie as t.swf */
	private String script(String... lines) throws Exception {
		File dir = m_tmp.newFolder();
		Files.copy(Paths.get("example/movie.swf"), new File(dir, "t.swf").toPath());
		Files.write(new File(dir, "t.as").toPath(), Arrays.asList(lines));
		return new File(dir, "t.swf").getPath();
	}

	/** @return the rest of the next message that starts so, the ones before it dropped */
	private String next(String start) throws Exception {
		// Each poll waits up to 20 seconds; messages that don't match are dropped, and the prefix
		// is cut off the one returned.
		for (String s; (s = m.m_got.poll(20, TimeUnit.SECONDS)) != null;)
			if (s.startsWith(start))
				return s.substring(start.length());
		throw new AssertionError("no message " + start);
	}

	private String await(int msgtype) throws Exception {
		return next(msgtype + " ");
	}

	/** waits for the error and for the accept thread that sent it to end */
	private void awaitError(int errType) throws Exception {
		next("error " + errType);
		// Joining the accept thread makes the next launch in the same test start only after that
		// thread has ended.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("AcceptThread"))
				t.join();
	}

	/** launches the test script with breakpoints at lines; @return the call stack of the first halt */
	private String launch(int flags, int... lines) throws Exception {
		String xml = "<breakpoints>";
		for (int line : lines)
			xml += "<breakpoint module=\"t.as\" line=\"" + line + "\"/>";
		m.doSetLaunchInfo(m_swf, xml + "</breakpoints>", flags);
		// Returns the first call stack notice, which the first halt sends.
		assertTrue(m.doRun(true));
		return await(MSG_CALLSTACKUPDATE);
	}

	/** @return the top frame of the next halt, from its name on */
	private String top() throws Exception {
		String s = await(MSG_CALLSTACKUPDATE);
		// Cuts the first frame element down to its attributes, such as name="global" file="t.as"
		// line="14".
		return s.substring(s.indexOf("name="), s.indexOf("/>"));
	}

	private static boolean debuggable(byte[] swf) throws Exception {
		InputStream in = new BufferedInputStream(new ByteArrayInputStream(swf));
		// Both checks read the same buffered stream, mayBeSwf first.
		return AuthDebugMgr.mayBeSwf(in) && AuthDebugMgr.isSwfDebuggable(in);
	}

	@Test
	public void swfDebuggability() throws Exception {
		byte[] swf = Files.readAllBytes(Paths.get("example/movie.swf"));
		assertTrue(debuggable(swf));
		ByteArrayOutputStream cws = new ByteArrayOutputStream();
		// Builds the compressed form: the signature's first byte becomes C, bytes 1 to 7 of the
		// header stay as they are, and everything from byte 8 on is deflated.
		cws.write('C');
		cws.write(swf, 1, 7);
		DeflaterOutputStream zip = new DeflaterOutputStream(cws);
		zip.write(swf, 8, swf.length - 8);
		zip.close();
		assertTrue(debuggable(cws.toByteArray()));
		assertFalse(debuggable(Files.readAllBytes(Paths.get("example/nodebug.swf"))));
		// A copy cut to 25 bytes and a stream that starts as HTML must both be rejected.
		assertFalse(debuggable(Arrays.copyOf(swf, 25)));
		assertFalse(AuthDebugMgr.mayBeSwf(new ByteArrayInputStream("<html>".getBytes())));
	}

	@Test
	public void launchOfAnUndebuggableSwfIsRefused() throws Exception {
		m.doSetLaunchInfo("example/nodebug.swf", "", 0);
		assertFalse(m.doRunLaunch());
		next("error " + ERR_SWFNOTDEBUGGABLE);
		// A refused launch must not leave the session manager listening.
		assertFalse(ThreadSafeBootstrap.sessionManager().isListening());
	}

	@Test
	public void launchPlaysTheMovieToItsEnd() throws Exception {
		String swf = script("trace(\"hi\")", "loadMovie(\"t.swf\")", "unloadMovie(\"t.swf\")", "fscommand(\"quit\")");
		m.doSetLaunchInfo(swf, null, 0);
		assertTrue(m.checkPaused());
		assertTrue(m.doRunLaunch());
		assertEquals(swf, await(MSG_FDBLAUNCHING));
		assertEquals("[SWF] " + swf + " - 36", await(MSG_SWFLOADED));
		assertFalse(m.checkPaused());
		assertEquals("hi", await(MSG_OUTPUT));
		assertEquals("[SWF] t.swf - 36", await(MSG_SWFLOADED));
		assertEquals("[UnloadSWF] t.swf", await(MSG_OUTPUT));
		assertEquals("[UnloadSWF] " + swf, await(MSG_SWFUNLOADED));
		assertEquals(swf, await(MSG_SESSIONTERMINATED));
	}

	@Test
	public void acceptTakesAPlayerStartedByHand() throws Exception {
		m.doSetLaunchInfo(m_swf, "", 0);
		assertTrue(m.doRunAccept());
		assertEquals(m_swf, await(MSG_FDBLISTENING));
		new ProcessBuilder("stubs/player", m_swf).inheritIO().start();
		// The hand-started player runs the script, whose first trace prints o.inner.size after the
		// two calls of grow.
		assertEquals("4", await(MSG_OUTPUT));
	}

	@Test
	public void applicationLaunchPlaysTheDescriptorsContent() throws Exception {
		File dir = new File(m_swf).getParentFile();
		Files.write(new File(dir, "app.xml").toPath(), "<application><content>t.swf</content></application>".getBytes());
		m.doSetApolloLaunchInfo("stubs/player", "", dir.getPath(), "");
		// The descriptor's content names the t.swf beside it, so the launch loads m_swf.
		m.doSetLaunchInfo(dir + "/app.xml", "", VAR_SHOWQUALIFIED);
		assertTrue(m.doRunLaunch());
		assertEquals("[SWF] " + m_swf + " - 36", await(MSG_SWFLOADED));
		assertEquals("4", await(MSG_OUTPUT));
	}

	@Test
	public void launchErrors() throws Exception {
		m.doSetLaunchInfo("example/none.swf", "", 0);
		m.doRunLaunch();
		awaitError(ERR_FILENOTFOUND);
		m.doSetLaunchInfo(m_swf, "", 0);
		m.doSetLaunchPlayerInfo("stubs/none");
		m.doRunLaunch();
		awaitError(ERR_GENCONNECTIONERROR);
		// Holding port 7935 on loopback makes the next launch find the debug socket in use.
		try (ServerSocket taken = new ServerSocket(7935, 1, InetAddress.getLoopbackAddress())) {
			m.doRunLaunch();
			awaitError(ERR_DEBUGSOCKETINUSE);
		}
		m.doRun(false);
		awaitError(ERR_SESSIONTIMEDOUT);
	}

	@Test
	public void haltAtALaunchBreakpointInAFunction() throws Exception {
		assertEquals("<callstack><frame index=\"0\" name=\"grow()\" file=\"t.as\" line=\"11\"/>"
				+ "<frame index=\"1\" name=\"global\" file=\"t.as\" line=\"13\"/></callstack>", launch(VAR_SHOWQUALIFIED, 11));
		assertEquals("<controls continue=\"true\" pause=\"false\" stepinto=\"true\" stepover=\"true\" stepout=\"true\" stop=\"true\"/>",
				await(MSG_UPDATECONTROLSTATE));
		assertEquals("<variables frame=\"0\"><var id=\"0\" name=\"g\" type=\"Boolean\" value=\"true\" members=\"false\"/></variables>",
				await(MSG_VARIABLESUPDATE));
		// A second launch while the session is halted is refused with ERR_SESSIONINPROGRESS.
		assertFalse(m.doRunLaunch());
		next("error " + ERR_SESSIONINPROGRESS);
	}

	@Test
	public void steps() throws Exception {
		launch(0, 13);
		m.doStepOver();
		assertEquals("name=\"global\" file=\"t.as\" line=\"14\"", top());
		m.doStepInto();
		assertEquals("name=\"grow()\" file=\"t.as\" line=\"10\"", top());
		m.doStepOut();
		assertEquals("name=\"global\" file=\"t.as\" line=\"15\"", top());
	}

	@Test
	public void resumeRunsToTheFaultAndPauseHaltsTheIdlePlayer() throws Exception {
		launch(0, 15);
		m.doResume();
		assertEquals("4", await(MSG_OUTPUT));
		assertEquals("31", await(MSG_OUTPUT));
		assertEquals("Error: a<b", await(MSG_OUTPUT));
		assertEquals("\tat global[t.as:17]", await(MSG_OUTPUT));
		m.doPause();
		// Pausing the idle player gives an empty stack, and the test expects no notice after the
		// control state.
		assertEquals("<callstack></callstack>", await(MSG_CALLSTACKUPDATE));
		await(MSG_UPDATECONTROLSTATE);
		assertNull(m.m_got.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void disconnectEndsThePlayerOrTheWaitAndKeepsTheBreakpoints() throws Exception {
		launch(0, 15);
		m.doDisconnect();
		assertEquals(m_swf, await(MSG_SESSIONTERMINATED));
		assertTrue(m.doRunLaunch());
		assertTrue(top().endsWith("line=\"15\""));
		m.doDisconnect();
		await(MSG_SESSIONTERMINATED);
		assertTrue(m.doRunAccept());
		await(MSG_FDBLISTENING);
		// Disconnecting during the accept wait reports a connection error and stops the listening.
		m.doDisconnect();
		awaitError(ERR_GENCONNECTIONERROR);
		assertFalse(ThreadSafeBootstrap.sessionManager().isListening());
	}

	@Test
	public void breakpointsSetAndRemovedWhileHalted() throws Exception {
		launch(0, 13);
		m.doSetSingleBreak("t.as", 15);
		m.doSetMultipleBreaks("t.as", new int[] { 10, 16, 99 });
		assertEquals("<breakpoint module=\"t.as\" line=\"99\"/>", await(MSG_BREAKPOINTNOTSET));
		m.doRemoveMultipleBreaks("t.as", new int[] { 10 });
		m.doResume();
		assertTrue(top().endsWith("line=\"15\""));
		m.doRemoveSingleBreak("t.as", 16);
		m.doResume();
		assertEquals("4", await(MSG_OUTPUT));
		assertEquals("31", await(MSG_OUTPUT));
	}

	@Test
	public void variablesOfEachFrame() throws Exception {
		launch(0, 11);
		await(MSG_VARIABLESUPDATE);
		m.doRequestVars(1);
		// Frame 1 is global. With flags 0, c, t and p are hidden, yet n, s and o keep their
		// full-list ids 0, 1 and 5, and s is escaped.
		assertEquals("<variables frame=\"1\"><var id=\"0\" name=\"n\" type=\"Number\" value=\"31\" members=\"false\"/>"
				+ "<var id=\"1\" name=\"s\" type=\"String\" value=\"a&lt;b\" members=\"false\"/>"
				+ "<var id=\"5\" name=\"o\" type=\"Object\" value=\"[object Object]\" members=\"true\"/></variables>",
				await(MSG_VARIABLESUPDATE));
		m.doRequestVars(2);
		// Frame 2 does not exist, so no notice is expected.
		assertNull(m.m_got.poll());
	}

	@Test
	public void variableFlags() throws Exception {
		launch(VAR_SHOWHEXDISPLAY, 15);
		// 31 is written as 0x1F while the hex flag is on; each flag change sends a fresh variables
		// notice.
		assertTrue(await(MSG_VARIABLESUPDATE).contains("value=\"0x1F\""));
		m.doSetVariableFlag(VAR_SHOWHEXDISPLAY, false, 0);
		assertTrue(await(MSG_VARIABLESUPDATE).contains("value=\"31\""));
		m.doSetVariableFlag(VAR_SHOWCONSTANTS, true, 0);
		assertTrue(await(MSG_VARIABLESUPDATE).contains("name=\"c\""));
		m.doSetVariableFlag(VAR_SHOWSTATICS, true, 0);
		assertTrue(await(MSG_VARIABLESUPDATE).contains("name=\"t\""));
		m.doSetVariableFlag(VAR_SHOWINACCESSIBLE, true, 0);
		// p keeps id 4 once private members show.
		assertTrue(await(MSG_VARIABLESUPDATE).contains("<var id=\"4\" name=\"p\""));
		m.doRequestTopLevelMembers(0, 5);
		assertTrue(await(MSG_MEMBERSUPDATE).contains("name=\"inner\""));
		m.doSetVariableFlag(VAR_SHOWQUALIFIED, true, 0);
		await(MSG_VARIABLESUPDATE);
		m.doRequestTopLevelMembers(0, 5);
		assertTrue(await(MSG_MEMBERSUPDATE).contains("name=\"o.inner\""));
	}

	@Test
	public void members() throws Exception {
		launch(VAR_SHOWQUALIFIED, 15);
		m.doRequestTopLevelMembers(0, 5);
		// Path 5 is o, and its member at 0 is inner, named by its dotted path because of
		// VAR_SHOWQUALIFIED.
		assertEquals("<members frame=\"0\" path=\"5\"><var id=\"0\" name=\"o.inner\" type=\"Object\" value=\"[object Object]\" members=\"true\"/></members>",
				await(MSG_MEMBERSUPDATE));
		m.doRequestMembers(0, new int[] { 5, 0 });
		assertEquals("<members frame=\"0\" path=\"5,0\"><var id=\"0\" name=\"o.inner.size\" type=\"Number\" value=\"4\" members=\"false\"/></members>",
				await(MSG_MEMBERSUPDATE));
		m.doRequestExpandedMembers(0, new int[] { 5 }, new int[] { 0 });
		// Expanding id 0 under path 5 writes size inside the inner element.
		assertEquals("<members frame=\"0\" path=\"5\"><var id=\"0\" name=\"o.inner\" type=\"Object\" value=\"[object Object]\" members=\"true\">"
				+ "<var id=\"0\" name=\"o.inner.size\" type=\"Number\" value=\"4\" members=\"false\"/></var></members>", await(MSG_EXPANDEDUPDATE));
	}

	@Test
	public void setVariables() throws Exception {
		launch(VAR_SHOWCONSTANTS, 15);
		await(MSG_VARIABLESUPDATE);
		m.doSetTopLevelVariable("n", "7");
		// The test expects "abc" for a Number, and any value for the constant c, to leave them
		// unchanged: n stays 7 and c stays 1.5.
		m.doSetTopLevelVariable("n", "abc");
		m.doSetTopLevelVariable("c", "2");
		// The path 5,0 names o.inner, whose member size gets 9.
		m.doSetVariable(new int[] { 5, 0 }, "size", "9");
		m.doRequestVars(0);
		String vars = await(MSG_VARIABLESUPDATE);
		assertTrue(vars, vars.contains("name=\"n\" type=\"Number\" value=\"7\"") && vars.contains("value=\"1.5\""));
		m.doRequestMembers(0, new int[] { 5, 0 });
		assertTrue(await(MSG_MEMBERSUPDATE).contains("value=\"9\""));
		m.doResume();
		assertEquals("9", await(MSG_OUTPUT));
		assertEquals("7", await(MSG_OUTPUT));
	}
}
