package com.adobe.authoring.debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the authoring tool that hosts AuthDebugMgr. Supplies the two native methods by
 * printing, and reads calls from standard input: a method name and its arguments, such as
 * doSetLaunchInfo example/movie.swf '' 2, doRequestMembers 0 2,1 or quit.
 */
public class AuthoringHost extends AuthDebugMgr {
	void nativeNotify(byte[] msg, int msgtype) {
		System.out.println(name("MSG_", msgtype) + ": " + new String(msg, java.nio.charset.StandardCharsets.UTF_8));
	}

	void nativeError(int errType) {
		System.out.println("error " + name("ERR_", errType));
	}

	private static String name(String prefix, int value) {
		for (Field f : AuthDebugMgr.class.getFields())
			try {
				if (f.getName().startsWith(prefix) && f.getInt(null) == value)
					return f.getName();
			} catch (IllegalAccessException e) {
			}
		return prefix + value;
	}

	public static void main(String[] args) throws Exception {
		AuthoringHost host = new AuthoringHost();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		Pattern word = Pattern.compile("'([^']*)'|(\\S+)");
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			List<String> words = new ArrayList<String>();
			for (Matcher m = word.matcher(line); m.find();)
				words.add(m.group(1) != null ? m.group(1) : m.group(2));
			if (!words.isEmpty())
				call(host, words);
		}
		System.exit(0);
	}

	private static void call(AuthoringHost host, List<String> words) {
		for (Method m : AuthDebugMgr.class.getDeclaredMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(words.get(0)) || types.length != words.size() - 1)
				continue;
			try {
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					values[i] = value(types[i], words.get(i + 1));
				m.setAccessible(true);
				Object result = m.invoke(host, values);
				if (m.getReturnType() != void.class)
					System.out.println(result);
			} catch (InvocationTargetException e) {
				System.out.println(e.getCause());
			} catch (Exception e) {
				System.out.println(e);
			}
			return;
		}
		System.out.println("no call " + words.get(0) + " with " + (words.size() - 1) + " arguments");
	}

	private static Object value(Class<?> type, String text) {
		if (type == int.class)
			return Integer.valueOf(text);
		if (type == boolean.class)
			return Boolean.valueOf(text);
		if (type == int[].class) {
			String[] parts = text.split(",");
			int[] ids = new int[parts.length];
			for (int i = 0; i < parts.length; i++)
				ids[i] = Integer.parseInt(parts[i]);
			return ids;
		}
		return text;
	}
}
