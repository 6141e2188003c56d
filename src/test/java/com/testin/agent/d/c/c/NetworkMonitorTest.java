/*
 * Runs a loopback TLS server using a key made by keytool. It sends a POST, then a GET, through an
 * `a` built over the client socket with a c_2 tracker, and checks the lines logged under d.TAG.
 * The first exchange must give exactly one request report, and only once the last body byte has
 * arrived. The second exchange must give one redirect report. After each exchange, the tracker
 * must hold that exchange's byte counts only.
 */
package com.testin.agent.d.c.c;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.testin.agent.d.c.b_2;
import com.testin.agent.d.c.c_2;
import com.testin.agent.d.c.d;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The SSLSocket wrapper over a local TLS connection, its reports read back from the log. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

	/**
	 * The Content-Length values match the bodies: {"id":42} is 9 bytes and {"state":1} is 11.
	 */
	static final String POST = "POST /api/order HTTP/1.1\r\nHost: localhost\r\n"
			+ "Content-Type: application/json\r\nContent-Length: 9\r\n\r\n{\"id\":42}";
	static final String OK = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
			+ "Content-Length: 11\r\n\r\n{\"state\":1}";
	static final String GET = "GET /old HTTP/1.1\r\nHost: localhost\r\n\r\n";
	static final String MOVED = "HTTP/1.1 302 Found\r\nLocation: https://localhost/new\r\n"
			+ "Content-Length: 0\r\n\r\n";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsEachAnsweredRequestOnce() throws Exception {
		SSLContext tls = selfSignedTls();
		try (ServerSocket listener = tls.getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The server reads exactly each request's length before it answers, so an answer goes
			// out only after the whole request has arrived.
			new Thread(() -> { // answers the POST with 200, then the GET with 302
				try (Socket s = listener.accept()) {
					s.getInputStream().readNBytes(POST.length());
					s.getOutputStream().write(OK.getBytes(ISO_8859_1));
					s.getInputStream().readNBytes(GET.length());
					s.getOutputStream().write(MOVED.getBytes(ISO_8859_1));
				} catch (Exception ignored) {
				}
			}).start();
			c_2 tracker = new c_2();
			a socket = new a((SSLSocket) tls.getSocketFactory()
					.createSocket(InetAddress.getLoopbackAddress(), listener.getLocalPort()), tracker);
			// The read timeout keeps a missing answer from hanging the test.
			socket.setSoTimeout(10000);
			assertTrue(socket.getUseClientMode());

			long before = System.currentTimeMillis();
			send(socket, POST);
			// The headers alone must not yield a report, since the 11 body bytes are still owed.
			receive(socket, OK.substring(0, OK.indexOf('{')));
			reports(0); // the body is still to come
			receive(socket, OK.substring(OK.indexOf('{')));
			long[] t = times(reports(1).get(0), before);
			// In the report, sent and received count body bytes only (9 and 11), while the raw
			// counts below cover whole messages.
			assertEquals("request url=Https://localhost/api/order type=POST responseType=application/json"
					+ " protocol=HTTPS start=" + t[0] + " end=" + t[1] + " status=200 sent=9 received=11",
					reports(1).get(0));
			// Entries keep insertion order, and the first write comes before the first read, so
			// the out count is listed before the in count.
			assertEquals("[localhost-bytes-out=" + POST.length() + ", localhost-bytes-in=" + OK.length() + "]",
					raw(tracker.a("localhost")));

			socket.a(); // no new request: nothing more to report
			reports(1);

			before = System.currentTimeMillis();
			send(socket, GET);
			receive(socket, MOVED);
			t = times(reports(2).get(1), before);
			assertEquals("redirect url=Https://localhost/old location=https://localhost/new start=" + t[0],
					reports(2).get(1));
			// Only the GET and the 302 may be counted, so the first exchange's counts must have
			// been cleared.
			assertEquals("[localhost-bytes-out=" + GET.length() + ", localhost-bytes-in=" + MOVED.length() + "]",
					raw(tracker.a("localhost"))); // counted anew for the new request
			socket.close();
		}
	}

	private static void send(a socket, String request) throws Exception {
		socket.getOutputStream().write(request.getBytes(ISO_8859_1));
		socket.getOutputStream().flush();
	}

	private static void receive(a socket, String expected) throws Exception {
		assertEquals(expected, new String(socket.getInputStream().readNBytes(expected.length()), ISO_8859_1));
	}

	/**
	 * Log lines accumulate over the test, so the count checked here is a running total.
	 */
	private static List<String> reports(int expected) {
		List<String> msgs = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(d.TAG))
			msgs.add(item.msg);
		assertEquals(msgs.toString(), expected, msgs.size());
		return msgs;
	}

	// the report's start (and end) time, checked to lie within the exchange
	private static long[] times(String report, long before) {
		// The end group is optional: redirect reports carry only a start, and end is then taken
		// equal to it.
		Matcher m = Pattern.compile("start=(\\d+)(?: end=(\\d+))?").matcher(report);
		assertTrue(report, m.find());
		long start = Long.parseLong(m.group(1));
		long end = m.group(2) == null ? start : Long.parseLong(m.group(2));
		assertTrue(report, before <= start && start <= end && end <= System.currentTimeMillis());
		return new long[] {start, end};
	}

	/**
	 * Casts each entry to a_2 to get its name, so every entry must be an a_2.
	 */
	private static String raw(List<b_2> entries) {
		List<String> s = new ArrayList<>();
		for (b_2 e : entries)
			s.add(((com.testin.agent.d.c.a_2) e).d() + "=" + e.c());
		return s.toString();
	}

	// a TLS context whose server key and trusted certificate come from a keystore made by keytool
	private SSLContext selfSignedTls() throws Exception {
		File file = new File(tmp.getRoot(), "local.p12");
		char[] pass = "changeit".toCharArray();
		// The same one-day EC key store serves as both key store and trust store, so the client
		// accepts the server's self-signed certificate.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keyalg", "EC",
				"-alias", "local", "-dname", "CN=localhost", "-validity", "1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, pass);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, pass);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return tls;
	}
}
