/*
 * Runs AddNumbersServer in this process over HTTP on a fresh free port for each test and talks to
 * it with plain HttpURLConnection requests, checking sums, SOAP faults, the WSDL and schema,
 * refused paths and methods, and failed starts. A Recorder stands in for the window, collecting
 * info and error lines and the last WSDL address reported. The constructor starts the service, so
 * each test begins with it running, and stop in @After shuts it down. The static helpers freePort,
 * envelope, call and settings are shared with the GUI and HTTPS tests.
 */
package endpoint.GH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The service over HTTP, with a Reporting that records what it is told in place of the window.
 */
public class AddNumbersServerTest {

	/** Records the server's reports in place of the window. */
	static class Recorder implements Reporting {
		/**
		 * Synchronized because the server reports from its own threads while the test thread reads
		 * the list.
		 */
		final List<String> infos = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Starts as a non-null marker so a test can tell a null reported on stop from nothing
		 * reported at all.
		 */
		String wsdl = "none";
		public void wsdl(String wsdl) { this.wsdl = wsdl; }
		public void error(String message) { infos.add("error: " + message); }
		public void info(String message) { infos.add(message); }
	}

	static int freePort() throws IOException {
		// Port 0 lets the system choose; the socket closes before returning, so the port is only
		// likely to stay free until the server binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String envelope(String args) {
		// Wraps the arguments in a SOAP 1.1 envelope calling the addition operation in the
		// service's namespace.
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:gh=\"http://GH.endpoint/\">"
				+ "<soapenv:Body><gh:addition>" + args + "</gh:addition></soapenv:Body></soapenv:Envelope>";
	}

	/** Sends the request (a POST when body is not null) and returns "status body". */
	static String call(String method, String url, String body, SSLContext ssl) throws IOException {
		// An https URL yields an HttpsURLConnection, so the cast below holds only when ssl is
		// passed with such a URL.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (ssl != null)
			((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
		c.setRequestMethod(method);
		// Only requests with a body turn on output and send the text/xml type; a GET sends
		// neither.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		int status = c.getResponseCode();
		// From status 400 up getInputStream throws, so the body is read from the error stream,
		// which may be null when there is none.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		// The \A delimiter matches only at the start of input, so next returns the whole stream as
		// one token.
		String text = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		// For example "200 <soapenv:Envelope ..." or "404 ", so callers can test the status with
		// startsWith or substring(0, 4).
		return status + " " + text;
	}

	/**
	 * Keys as the server reads them; the key store path is relative to the working folder.
	 */
	static Properties settings(String ssl, int port) {
		Properties prop = new Properties();
		prop.setProperty("host", "localhost");
		prop.setProperty("port", String.valueOf(port));
		prop.setProperty("ssl", ssl);
		prop.setProperty("ssltype", "Default");
		prop.setProperty("mutual", "false");
		prop.setProperty("keystore", "src/test/resources/server.jks");
		prop.setProperty("password", "secret");
		return prop;
	}

	private final Recorder reporting = new Recorder();
	private AddNumbersServer server;
	private int port;
	private String url;

	@Before
	public void start() throws Exception {
		port = freePort();
		// Constructing the server starts it, and it reports its WSDL address to the recorder at
		// once, as the first test checks.
		server = new AddNumbersServer(reporting, settings("HTTP", port));
		url = "http://localhost:" + port + "/addNumbers";
	}

	@After
	public void stop() {
		// Also runs after tests that stopped the server themselves, so a second stop must not
		// fail.
		server.stopService();
	}

	@Test
	public void additionReturnsTheSumAndReportsIt() throws Exception {
		assertEquals(url + "?wsdl", reporting.wsdl);
		String answer = call("POST", url, envelope("<arg0>2</arg0><arg1>40</arg1>"), null);
		assertTrue(answer, answer.startsWith("200 "));
		// Arguments 2 and 40 must give 42 inside additionResponse, whatever namespace attributes
		// the element carries.
		assertTrue(answer, answer.matches("(?s).*<ns2:additionResponse [^>]*><return>42</return></ns2:additionResponse>.*"));
		assertTrue(reporting.infos.contains("Added 2 and 40 to give 42"));
	}

	@Test
	public void badArgumentsGiveAFaultAndNoEnvelopeTheErrorPage() throws Exception {
		// A non-number, a missing second argument and an empty first argument must each produce a
		// SOAP fault carrying AdditionException's message.
		String[] bad = { "<arg0>2</arg0><arg1>x</arg1>", "<arg0>2</arg0>", "<arg0></arg0><arg1>1</arg1>" };
		for (String args : bad) {
			String answer = call("POST", url, envelope(args), null);
			assertTrue(answer, answer.contains("Fault>"));
			assertTrue(answer, answer.matches("(?s).*<detail><ns2:AdditionException [^>]*><message>.*</message>.*"));
		}
		// A body that is not SOAP gets an HTML error page, still with status 200.
		String page = call("POST", url, "not a SOAP envelope", null);
		assertTrue(page, page.startsWith("200 <h1>Error</h1>"));
	}

	@Test
	public void wsdlCarriesTheBaseAddressAndXsdTheSchema() throws Exception {
		String wsdl = call("GET", url + "?wsdl", null, null);
		assertTrue(wsdl, wsdl.contains("<soap:address location=\"" + url + "\"/>"));
		assertTrue(wsdl, wsdl.contains("schemaLocation=\"" + url + "?xsd\""));
		// Any path with ?xsd serves the schema, so /any?xsd works as well as the service path.
		String xsd = call("GET", url.replace("/addNumbers", "/any?xsd"), null, null);
		assertTrue(xsd, xsd.contains("<xs:complexType name=\"addition\">"));
	}

	@Test
	public void otherPathsAndMethodsAreRefused() throws Exception {
		// A trailing slash is a different path and gets 404; a GET without ?wsdl gets 405.
		assertEquals("404 ", call("POST", url + "/", envelope(""), null).substring(0, 4));
		assertEquals("405 ", call("GET", url, null, null).substring(0, 4));
	}

	@Test
	public void startFailsOnAPortInUseAnAbsentKeyStoreOrProtocol() throws Exception {
		try {
			// The server from @Before still holds this port, so a second bind must fail with an
			// IOException.
			new AddNumbersServer(reporting, settings("HTTP", port));
			fail("started on a port in use");
		} catch (IOException expected) {
		}
		int free = freePort();
		// Each bad pair replaces one key of otherwise valid HTTPS settings on the same free port.
		for (String[] bad : new String[][] { { "keystore", "missing.jks" }, { "ssltype", "TLSv9" } }) {
			Properties prop = settings("HTTPS", free);
			prop.setProperty(bad[0], bad[1]);
			try {
				new AddNumbersServer(reporting, prop);
				fail("started with " + bad[1]);
			} catch (Exception expected) {
			}
		}
		// Failed starts leave the port free.
		new AddNumbersServer(reporting, settings("HTTPS", free)).stopService();
	}

	@Test
	public void stopReportsNoWsdlAndFreesThePort() throws Exception {
		// Stopping reports null as the WSDL address and closes the listener, so the next
		// connection is refused.
		server.stopService();
		assertNull(reporting.wsdl);
		try {
			call("GET", url + "?wsdl", null, null);
			fail("still served after stop");
		} catch (IOException expected) {
		}
	}
}
