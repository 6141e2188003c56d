package com.testin.agent.d.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps byte counts by host: "<host>-bytes-out" (written) and "<host>-bytes-in" (read) for the
 * host's current request. The stream wrappers add to them; a new request clears them.
 */
public class c_2 {

	private final Map<String, Map<String, Long>> counts = new HashMap<String, Map<String, Long>>();

	// the raw entries of a host
	public synchronized ArrayList<b_2> a(String host) {
		// A new list is built on every call; a host with no counts gets an empty list.
		ArrayList<b_2> list = new ArrayList<b_2>();
		Map<String, Long> m = counts.get(host);
		if (m != null)
			for (Map.Entry<String, Long> e : m.entrySet())
				list.add(new a_2(e.getKey(), e.getValue()));
		return list;
	}

	// add n bytes to a host's count; out: written, else read
	public synchronized void a(String host, boolean out, long n) {
		Map<String, Long> m = counts.get(host);
		if (m == null)
			counts.put(host, m = new LinkedHashMap<String, Long>());
		String name = host + (out ? "-bytes-out" : "-bytes-in");
		Long old = m.get(name);
		// For example, reads of 9 and then 2 bytes give 11.
		m.put(name, (old == null ? 0 : old) + n);
	}

	// a new request on this host: its counts start again
	public synchronized void b(String host) {
		// Removing the whole map drops both directions at once.
		counts.remove(host);
	}
}
