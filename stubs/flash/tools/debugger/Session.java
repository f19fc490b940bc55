package flash.tools.debugger;

import flash.tools.debugger.events.BreakEvent;
import flash.tools.debugger.events.DebugEvent;
import flash.tools.debugger.events.SwfLoadedEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** Replacement of the debugger API: one connected player, spoken to with object streams. */
public class Session {
	/** the protocol version that the player sends first */
	public static final int VERSION = 1;
	private Socket m_socket;
	private ObjectOutputStream m_out;
	private ObjectInputStream m_in;
	private LinkedList<DebugEvent> m_events = new LinkedList<DebugEvent>();
	private LinkedBlockingQueue<Object> m_replies = new LinkedBlockingQueue<Object>();
	private List<SourceFile> m_sources = new ArrayList<SourceFile>();
	private volatile Frame[] m_frames = new Frame[0];
	private volatile boolean m_connected = true, m_suspended;

	/**
	 * The debugger API declares Session as an interface, which its session manager implements and
	 * connects. Here a class wraps the accepted socket in Java object streams instead of the
	 * player's wire protocol.
	 */
	Session(Socket socket) throws IOException {
		m_socket = socket;
		m_out = new ObjectOutputStream(socket.getOutputStream());
		m_out.flush();
	}

	/** Reads the player's version and starts reading its events. */
	public void bind() throws VersionException {
		Object version;
		try {
			m_in = new ObjectInputStream(m_socket.getInputStream());
			version = m_in.readObject();
		} catch (Exception e) {
			close();
			return;
		}
		Thread reader = new Thread(this::read, "SessionReader");
		reader.setDaemon(true);
		reader.start();
		if (!Integer.valueOf(VERSION).equals(version))
			throw new VersionException();
	}

	private void read() {
		try {
			for (;;) {
				Object o = m_in.readObject();
				if (!(o instanceof DebugEvent)) {
					m_replies.put(o);
					continue;
				}
				if (o instanceof BreakEvent) {
					m_frames = ((BreakEvent) o).frames;
					m_suspended = true;
				} else if (o instanceof SwfLoadedEvent) {
					synchronized (m_sources) {
						m_sources.addAll(Arrays.asList(((SwfLoadedEvent) o).sources));
					}
				}
				synchronized (m_events) {
					m_events.add((DebugEvent) o);
				}
			}
		} catch (Exception e) {
			close();
		}
	}

	private void close() {
		m_connected = false;
		try {
			m_socket.close();
		} catch (IOException e) {
		}
	}

	private void send(String command) {
		try {
			synchronized (m_out) {
				m_out.writeObject(command);
				m_out.flush();
			}
		} catch (IOException e) {
			close();
		}
	}

	private void go(String command) {
		m_suspended = false;
		m_frames = new Frame[0];
		send(command);
	}

	public boolean isConnected() {
		return m_connected;
	}

	public boolean isSuspended() {
		return m_suspended;
	}

	/** @return the call stack of the last halt, top first; empty while running */
	public Frame[] getFrames() {
		return m_frames;
	}

	public int getEventCount() {
		synchronized (m_events) {
			return m_events.size();
		}
	}

	public DebugEvent nextEvent() {
		synchronized (m_events) {
			return m_events.poll();
		}
	}

	public SourceFile[] getSourceList() {
		synchronized (m_sources) {
			return m_sources.toArray(new SourceFile[0]);
		}
	}

	/**
	 * This sends even while the player runs or after the socket is closed; stepInto, stepOver and
	 * stepOut do the same. The debugger API's Session throws NotSuspendedException or
	 * NotConnectedException in these cases.
	 */
	public void resume() {
		go("resume");
	}

	public void suspend() {
		send("suspend");
	}

	public void stepInto() {
		go("stepInto");
	}

	public void stepOver() {
		go("stepOver");
	}

	public void stepOut() {
		go("stepOut");
	}

	public void terminate() {
		send("terminate");
		close();
	}

	/** @return where the breakpoint was set, or null for an unknown file or a line outside it */
	public Location setBreakpoint(int fileId, int line) {
		for (SourceFile f : getSourceList())
			if (f.id == fileId && line >= 1 && line <= f.lineCount) {
				send("break " + fileId + " " + line);
				return new Location(fileId, line);
			}
		return null;
	}

	public void clearBreakpoint(Location location) {
		send("clear " + location.fileId + " " + location.line);
	}

	/** Asks the player to set a variable; its reply is the new call stack, or an error text. */
	boolean set(int id, String value) {
		send("set " + id + " " + value);
		try {
			Object reply = m_replies.take();
			if (reply instanceof Frame[])
				m_frames = (Frame[]) reply;
			return reply instanceof Frame[];
		} catch (InterruptedException e) {
			return false;
		}
	}
}
