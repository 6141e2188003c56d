package com.testin.agent.d.c.b;

import com.testin.agent.d.c.c.a;
import com.testin.agent.d.c.c_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * The request side of a monitored socket: passes writes on, counts them for the host and reads
 * the request line ("Type": the method, "splk-host2": the path) and the request headers. The
 * first byte after a request's headers and Content-Length body starts a new request.
 */
public class d extends OutputStream {

	private final a socket;
	private final String host;
	private OutputStream out;
	private final c_2 tracker;
	private HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	/**
	 * With inHeaders false and body 0, the very first byte written starts a request.
	 */
	private boolean inHeaders = false, firstLine;
	private long body = 0; // body bytes of the current request still to come

	public d(a socket, String host, OutputStream out, c_2 tracker) {
		this.socket = socket;
		this.host = host;
		this.out = out;
		this.tracker = tracker;
	}

	// the current request's line and headers
	public HashMap<String, List<String>> a() {
		return headers;
	}

	// write to another stream from now on
	public void a(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		// The scan comes first so that a new request clears the host's counts before this byte is
		// added.
		scan(b);
		out.write(b);
		tracker.a(host, true, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// A write that ends one request and starts the next resets mid-scan, and then all len
		// bytes count for the new request.
		for (int i = 0; i < len; i++)
			scan(b[off + i] & 0xff);
		// If this write throws, the bytes have already been scanned but are not counted.
		out.write(b, off, len);
		tracker.a(host, true, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}

	private void scan(int b) {
		if (!inHeaders && body == 0) { // a new request
			socket.b();
			tracker.b(host);
			headers = new HashMap<String, List<String>>();
			inHeaders = firstLine = true;
			line.reset();
		}
		if (!inHeaders) {
			// When this reaches 0, the next byte starts a new request.
			body--;
			return;
		}
		String s = c.line(line, b);
		if (s == null)
			return;
		if (firstLine) {
			if (s.isEmpty())
				return;
			firstLine = false;
			String[] p = s.split(" ");
			// "POST /api/order HTTP/1.1" gives Type "POST" and splk-host2 "/api/order".
			c.put(headers, "Type", p[0]);
			if (p.length > 1)
				c.put(headers, "splk-host2", p[1]);
		} else if (s.isEmpty()) {
			inHeaders = false;
			// Without a Content-Length, the first byte after the blank line starts the next
			// request.
			body = c.contentLength(headers);
		} else {
			c.header(headers, s);
		}
	}
}
