package com.testin.agent.d.c.b;

import com.testin.agent.d.c.c.a;
import com.testin.agent.d.c.c_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The response side of a monitored socket: passes reads on, counts them for the host and reads
 * the status line ("splk-statuscode") and the response headers. Once the headers and, given a
 * Content-Length, the body have been read, the response is complete and the socket reports it.
 */
public class c extends InputStream {

	private final a socket;
	private final String host;
	private final InputStream in;
	private final c_2 tracker;
	private HashMap<String, List<String>> headers;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	/**
	 * inHeaders and statusLine start true through b(); complete stays set until the next b().
	 */
	private boolean inHeaders, statusLine, complete;
	/**
	 * Counts down once per body byte, so it reaches 0 exactly on the last byte the Content-Length
	 * announces.
	 */
	private long body; // body bytes of the current response still to come

	public c(a socket, String host, InputStream in, c_2 tracker) {
		this.socket = socket;
		this.host = host;
		this.in = in;
		this.tracker = tracker;
		b();
	}

	// the current response's status and headers
	public HashMap<String, List<String>> a() {
		return headers;
	}

	// expect a new response
	public void b() {
		headers = new HashMap<String, List<String>>();
		line.reset();
		inHeaders = statusLine = true;
		complete = false;
		body = 0;
	}

	public int read() throws IOException {
		// The -1 at end of stream is passed on without being counted or scanned.
		int b = in.read();
		if (b >= 0) {
			tracker.a(host, false, 1);
			scan(b);
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		// Only a positive count is tracked; a 0 or -1 answer adds nothing.
		if (n > 0) {
			tracker.a(host, false, n);
			// Masked to 0..255 so each byte is scanned the same way as a single-byte read()
			// answer.
			for (int i = 0; i < n; i++)
				scan(b[off + i] & 0xff);
		}
		return n;
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}

	private void scan(int b) {
		// Bytes after completion are still counted for the host, but they are not parsed until b()
		// starts a new response.
		if (complete)
			return;
		if (!inHeaders) {
			// With Content-Length 11, the 11th body byte completes the response.
			if (--body == 0)
				complete();
			return;
		}
		String s = line(line, b);
		if (s == null)
			return;
		if (statusLine) {
			// Blank lines before the status line are skipped, so a leading "\r\n" does not end the
			// headers early.
			if (s.isEmpty())
				return;
			statusLine = false;
			// "HTTP/1.1 200 OK" splits into ["HTTP/1.1", "200", "OK"], and p[1] is "200".
			String[] p = s.split(" ");
			if (p.length > 1)
				put(headers, "splk-statuscode", p[1]);
		} else if (s.isEmpty()) {
			inHeaders = false;
			// A missing or unparsable Content-Length gives 0, so the response completes at the
			// blank line.
			body = contentLength(headers);
			if (body == 0)
				complete();
		} else {
			header(headers, s);
		}
	}

	private void complete() {
		complete = true;
		socket.a();
	}

	// shared by both sides: collects a head line, answered trimmed once its '\n' has come
	static String line(ByteArrayOutputStream line, int b) {
		if (b != '\n') {
			line.write(b);
			return null;
		}
		// trim() drops the '\r' of "\r\n" and surrounding spaces; ISO-8859-1 turns each byte into
		// one char.
		String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1).trim();
		line.reset();
		return s;
	}

	// shared by both sides: a "name: value" head line
	static void header(HashMap<String, List<String>> headers, String s) {
		// The line is split at the first colon, so values keep any later colons; a line with no
		// name or no colon is dropped.
		if (s.indexOf(':') > 0)
			put(headers, s.substring(0, s.indexOf(':')).trim(), s.substring(s.indexOf(':') + 1).trim());
	}

	// shared by both sides: add a header value
	static void put(HashMap<String, List<String>> headers, String name, String value) {
		// A repeated header name keeps every value in arrival order.
		List<String> l = headers.get(name);
		if (l == null)
			headers.put(name, l = new ArrayList<String>());
		l.add(value);
	}

	// shared by both sides: the Content-Length of the headers, 0 without one
	static long contentLength(HashMap<String, List<String>> headers) {
		// Names match case-insensitively. Only the first value counts, a negative value becomes 0,
		// and an unparsable value moves on to any other entry.
		for (Map.Entry<String, List<String>> e : headers.entrySet())
			if (e.getKey().equalsIgnoreCase("Content-Length"))
				try {
					return Math.max(0, Long.parseLong(e.getValue().get(0)));
				} catch (NumberFormatException ignored) {
				}
		return 0;
	}
}
