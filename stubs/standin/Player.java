package standin;

import flash.tools.debugger.Frame;
import flash.tools.debugger.Session;
import flash.tools.debugger.SessionManager;
import flash.tools.debugger.SourceFile;
import flash.tools.debugger.Variable;
import flash.tools.debugger.VariableAttribute;
import flash.tools.debugger.events.BreakEvent;
import flash.tools.debugger.events.FaultEvent;
import flash.tools.debugger.events.SwfLoadedEvent;
import flash.tools.debugger.events.SwfUnloadedEvent;
import flash.tools.debugger.events.TraceEvent;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the player runtime and the application debug launcher. Plays X.swf by running the
 * script X.as beside it, one statement a line, and reports to the debugger on the loopback port.
 * Usage: player FILE.swf | player [-runtime DIR] [-security FILE] APP.xml ROOT
 */
public class Player {
	private static final Pattern DECLARE = Pattern.compile("((?:private |static )*)(var|const) (\\w+) = (.+)");
	private static final Pattern ASSIGN = Pattern.compile("([\\w.]+) = (.+)");
	private static final Pattern CALL = Pattern.compile("(\\w+)\\((.*)\\)");

	/** A call on the script's stack. */
	private static class Activation {
		String name;
		int line;
		Map<String, Object> vars = new LinkedHashMap<String, Object>();
		Map<String, Integer> attributes = new HashMap<String, Integer>();

		Activation(String name) {
			this.name = name;
		}
	}

	private String m_swf, m_source;
	private String[] m_lines;
	private Map<String, Integer> m_functions = new HashMap<String, Integer>();
	private LinkedList<Activation> m_stack = new LinkedList<Activation>();
	private Set<Integer> m_breaks = ConcurrentHashMap.newKeySet();
	private LinkedBlockingQueue<String> m_commands = new LinkedBlockingQueue<String>();
	private ObjectOutputStream m_out;
	/** halt before a statement whose stack depth is at most this */
	private int m_stepDepth = -1;
	/** by variable id, the map that holds it, its name and the map of attributes */
	private List<Object[]> m_ids = new ArrayList<Object[]>();

	public static void main(String[] args) throws Exception {
		List<String> rest = new ArrayList<String>(Arrays.asList(args));
		// Each option is dropped together with the word after it, so -runtime and -security change
		// nothing here. A descriptor is only recognised when a root directory follows it, whereas
		// the application debug launcher defaults the root to the descriptor's folder.
		while (rest.get(0).startsWith("-"))
			rest.subList(0, 2).clear();
		String swf = rest.get(0);
		if (rest.size() > 1) {
			String descriptor = new String(Files.readAllBytes(Paths.get(swf)), "UTF-8");
			swf = new File(rest.get(1), descriptor.replaceAll("(?s).*<content>\\s*(.*?)\\s*</content>.*", "$1")).getPath();
		}
		new Player().play(swf);
	}

	private void play(String swf) throws Exception {
		m_swf = swf;
		// This runs the text script X.as beside the SWF and reads nothing from the SWF itself
		// except its length. A player runs the SWF's compiled bytecode instead.
		File script = new File(swf.replaceAll("\\.swf$", "") + ".as");
		m_source = script.getName();
		m_lines = Files.readAllLines(script.toPath()).stream().map(String::trim).toArray(String[]::new);
		for (int i = 0; i < m_lines.length; i++)
			if (m_lines[i].startsWith("function "))
				m_functions.put(m_lines[i].substring(9, m_lines[i].indexOf('(')), i);
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), SessionManager.PORT);
		m_out = new ObjectOutputStream(socket.getOutputStream());
		send(Session.VERSION);
		send(new SwfLoadedEvent(swf, 0, new File(swf).length(), new SourceFile[] { new SourceFile(1, m_source, m_lines.length) }));
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		new Thread(() -> read(in)).start();
		m_stack.add(new Activation("global"));
		go();
		try {
			block(0);
		} catch (IllegalStateException thrown) {
			// a throw ends the script
		}
		m_stack.clear();
		for (;;)
			if (m_commands.take().equals("suspend"))
				halt();
	}

	/** Takes the debugger's commands; resume, step and suspend go to the script's queue. */
	private void read(ObjectInputStream in) {
		try {
			for (;;) {
				String[] words = ((String) in.readObject()).split(" ", 3);
				if (words[0].equals("break"))
					m_breaks.add(Integer.valueOf(words[2]));
				else if (words[0].equals("clear"))
					m_breaks.remove(Integer.valueOf(words[2]));
				else if (words[0].equals("set"))
					send(set(Integer.parseInt(words[1]), words[2]));
				else if (words[0].equals("terminate"))
					break;
				else
					m_commands.put(words[0]);
			}
		} catch (Exception e) {
			// the debugger is gone
		}
		System.exit(0);
	}

	private synchronized void send(Object o) throws IOException {
		m_out.reset();
		m_out.writeObject(o);
		m_out.flush();
	}

	/** Waits for resume or a step. */
	private void go() throws InterruptedException {
		String c;
		while ((c = m_commands.take()).equals("suspend"))
			;
		int depth = m_stack.size();
		m_stepDepth = c.equals("resume") ? -1 : c.equals("stepInto") ? Integer.MAX_VALUE : c.equals("stepOver") ? depth : depth - 1;
	}

	private void halt() throws Exception {
		send(new BreakEvent(snapshot()));
		go();
	}

	/** Runs the lines from i up to a closing brace; function bodies are skipped. */
	private void block(int i) throws Exception {
		for (; i < m_lines.length && !m_lines[i].equals("}"); i++) {
			String s = m_lines[i];
			if (s.startsWith("function ")) {
				while (!m_lines[i].equals("}"))
					i++;
				continue;
			}
			if (s.isEmpty())
				continue;
			m_stack.getFirst().line = i + 1;
			if (m_breaks.contains(i + 1) || m_stack.size() <= m_stepDepth || "suspend".equals(m_commands.poll()))
				halt();
			run(s);
		}
	}

	private void run(String s) throws Exception {
		Matcher m;
		if ((m = DECLARE.matcher(s)).matches()) {
			Activation a = m_stack.getFirst();
			a.vars.put(m.group(3), eval(m.group(4)));
			String modifiers = m.group(1);
			a.attributes.put(m.group(3), (m.group(2).equals("const") ? VariableAttribute.CONST : 0)
					| (modifiers.contains("static") ? VariableAttribute.STATIC : 0)
					| (modifiers.contains("private") ? VariableAttribute.PRIVATE : 0));
		} else if ((m = ASSIGN.matcher(s)).matches()) {
			String[] path = m.group(1).split("\\.");
			Map<String, Object> target = scope(path[0]);
			for (int i = 0; i < path.length - 1; i++)
				target = (Map<String, Object>) target.get(path[i]);
			target.put(path[path.length - 1], eval(m.group(2)));
		} else if (s.startsWith("throw ")) {
			List<String> trace = new ArrayList<String>();
			for (Activation a : m_stack)
				trace.add("\tat " + a.name + "[" + m_source + ":" + a.line + "]");
			send(new FaultEvent("Error: " + text(eval(s.substring(6))), String.join("\n", trace)));
			throw new IllegalStateException();
		} else if ((m = CALL.matcher(s)).matches()) {
			String name = m.group(1);
			Object arg = m.group(2).isEmpty() ? null : eval(m.group(2));
			if (name.equals("trace"))
				send(new TraceEvent(text(arg)));
			else if (name.equals("loadMovie"))
				send(new SwfLoadedEvent((String) arg, 1, new File(new File(m_swf).getParentFile(), (String) arg).length(), new SourceFile[0]));
			else if (name.equals("unloadMovie"))
				send(new SwfUnloadedEvent((String) arg, 1));
			else if (name.equals("fscommand") && "quit".equals(arg)) {
				send(new SwfUnloadedEvent(m_swf, 0));
				System.exit(0);
			} else if (m_functions.containsKey(name)) {
				m_stack.addFirst(new Activation(name + "()"));
				block(m_functions.get(name) + 1);
				m_stack.removeFirst();
			}
		}
	}

	/** @return the variables of the current call that hold name, else the global ones */
	private Map<String, Object> scope(String name) {
		Map<String, Object> local = m_stack.getFirst().vars;
		return local.containsKey(name) ? local : m_stack.getLast().vars;
	}

	private Object eval(String e) {
		if (e.startsWith("\""))
			return e.substring(1, e.length() - 1);
		if (e.equals("true") || e.equals("false"))
			return Boolean.valueOf(e);
		if (e.equals("{}"))
			return new LinkedHashMap<String, Object>();
		try {
			return Double.valueOf(e);
		} catch (NumberFormatException notNumber) {
			String[] path = e.split("\\.");
			Object v = scope(path[0]).get(path[0]);
			for (int i = 1; i < path.length && v instanceof Map; i++)
				v = ((Map<?, ?>) v).get(path[i]);
			return v;
		}
	}

	private static String type(Object v) {
		return v instanceof Double ? "Number" : v instanceof String ? "String" : v instanceof Boolean ? "Boolean" : "Object";
	}

	private static String text(Object v) {
		if (v instanceof Double && (Double) v == Math.rint((Double) v) && !((Double) v).isInfinite())
			return String.valueOf(((Double) v).longValue());
		return v instanceof Map ? "[object Object]" : String.valueOf(v);
	}

	/** The call stack, top first; numbers the variables afresh for set. */
	private synchronized Frame[] snapshot() {
		m_ids.clear();
		Frame[] frames = new Frame[m_stack.size()];
		int i = 0;
		for (Activation a : m_stack)
			frames[i++] = new Frame(a.name, m_source, a.line, variables(a.vars, a.attributes));
		return frames;
	}

	private Variable[] variables(Map<String, Object> vars, Map<String, Integer> attributes) {
		List<Variable> list = new ArrayList<Variable>();
		for (Map.Entry<String, Object> e : vars.entrySet()) {
			Object v = e.getValue();
			m_ids.add(new Object[] { vars, e.getKey(), attributes });
			int id = m_ids.size() - 1;
			Variable[] members = v instanceof Map ? variables((Map<String, Object>) v, new HashMap<String, Integer>()) : null;
			Integer bits = attributes.get(e.getKey());
			list.add(new Variable(e.getKey(), type(v), text(v), members, bits == null ? 0 : bits, id));
		}
		return list.toArray(new Variable[0]);
	}

	/** @return the new call stack, or why the value was refused */
	private synchronized Serializable set(int id, String value) {
		Object[] slot = m_ids.get(id);
		Map<String, Object> vars = (Map<String, Object>) slot[0];
		Integer bits = ((Map<String, Integer>) slot[2]).get(slot[1]);
		Object old = vars.get(slot[1]);
		Object v = old instanceof String ? value.replaceAll("^\"(.*)\"$", "$1") : eval(value);
		if (bits != null && (bits & VariableAttribute.CONST) != 0 || v == null || v instanceof Map || !type(v).equals(type(old)))
			return "Cannot set " + slot[1] + " to " + value;
		vars.put((String) slot[1], v);
		return snapshot();
	}
}
