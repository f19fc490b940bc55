package flash.tools.debugger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Replacement of the debugger API: listens for a player on the loopback address, launches one, accepts it. */
public class SessionManager {
	public static final int PORT = 7935;
	private volatile ServerSocket m_server;
	private IDebuggerCallbacks m_callbacks;

	public void setDebuggerCallbacks(IDebuggerCallbacks callbacks) {
		m_callbacks = callbacks;
	}

	public synchronized void startListening() throws IOException {
		if (m_server == null)
			m_server = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
	}

	public synchronized void stopListening() throws IOException {
		if (m_server != null)
			m_server.close();
		m_server = null;
	}

	public boolean isListening() {
		return m_server != null;
	}

	/** Runs the player (or, with info, the application debug launcher) on uri, then accepts it. */
	public Session launch(String uri, ApolloLaunchInfo info, boolean forDebugging, Object waitReporter) throws IOException {
		// In this stub, forDebugging and waitReporter are ignored and a session is always
		// accepted. The debugger API can launch without a debug session and reports waiting
		// progress through waitReporter.
		boolean http = uri.startsWith("http:") || uri.startsWith("https:");
		if (!http && !new File(uri).exists())
			throw new FileNotFoundException(uri);
		List<String> cmd = new ArrayList<String>();
		if (info == null) {
			cmd.add(m_callbacks == null ? null : http ? m_callbacks.getHttpExe() : m_callbacks.getPlayerExe());
			cmd.add(uri);
		} else {
			cmd.add(info.apolloDebugLauncher == null ? null : info.apolloDebugLauncher.getPath());
			if (info.apolloRuntimeDir != null) {
				cmd.add("-runtime");
				cmd.add(info.apolloRuntimeDir.getPath());
			}
			if (info.apolloSecurityPolicy != null) {
				cmd.add("-security");
				cmd.add(info.apolloSecurityPolicy.getPath());
			}
			cmd.add(uri);
			if (info.applicationContentRootDir != null)
				cmd.add(info.applicationContentRootDir.getPath());
		}
		if (cmd.get(0) == null)
			throw new IOException("No program is set to play " + uri);
		new ProcessBuilder(cmd).inheritIO().start();
		return accept(waitReporter);
	}

	/** Waits at most 15 seconds for a player. */
	public Session accept(Object waitReporter) throws IOException {
		ServerSocket server = m_server;
		server.setSoTimeout(15000);
		return new Session(server.accept());
	}
}
