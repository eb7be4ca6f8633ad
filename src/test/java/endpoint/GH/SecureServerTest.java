/*
 * Starts AddNumbersServer over HTTPS with the test key stores and calls it with different client
 * SSL contexts: one with no key material, which still trusts the server through the JVM trust
 * store properties set once for the class, and one from SSLContextFactory holding the client key.
 * Each test starts its own server on a free port through startHttps, and stop shuts it down. The
 * Recorder borrowed from AddNumbersServerTest collects what the client's factory reports, so
 * mutual authentication is checked by what it logged.
 */
package endpoint.GH;

import static endpoint.GH.AddNumbersServerTest.call;
import static endpoint.GH.AddNumbersServerTest.envelope;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTPS and mutual authentication with the key stores in src/test/resources (see the README).
 * Clients trust the server through client.jks as the JVM's trust store.
 */
public class SecureServerTest {

	private static final String ADD = envelope("<arg0>1</arg0><arg1>2</arg1>");
	private final AddNumbersServerTest.Recorder reporting = new AddNumbersServerTest.Recorder();
	private AddNumbersServer server;

	@BeforeClass
	public static void trustTheServer() {
		// Set before any test builds an SSL context, since the default trust manager reads these
		// properties when it is first created.
		System.setProperty("javax.net.ssl.trustStore", "src/test/resources/client.jks");
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
	}

	@After
	public void stop() {
		if (server != null)
			server.stopService();
	}

	/** Starts HTTPS with the given settings on top of the defaults and returns the service URL. */
	private String startHttps(String... keysAndValues) throws Exception {
		int port = AddNumbersServerTest.freePort();
		Properties prop = AddNumbersServerTest.settings("HTTPS", port);
		// Arguments come as key and value pairs; each value overrides the HTTPS default for its
		// key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			prop.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		server = new AddNumbersServer(reporting, prop);
		return "https://localhost:" + port + "/addNumbers";
	}

	private static SSLContext noCertificate() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered, and null trust managers fall
		// back to the default trust store set above.
		ctx.init(null, null, null);
		return ctx;
	}

	private SSLContext clientCertificate() {
		// client.jks supplies both the client's key and its trust in the server.
		return new SSLContextFactory(reporting).getInstance("TLS", "client.jks", "secret");
	}

	@Test
	public void httpsAnswersWithTheChosenProtocol() throws Exception {
		String url = startHttps("ssltype", "TLSv1.2");
		String answer = call("POST", url, ADD, noCertificate());
		assertTrue(answer, answer.contains("<return>3</return>"));
	}

	@Test
	public void mutualAuthenticationNeedsATrustedCertificate() throws Exception {
		String url = startHttps("mutual", "true");
		String answer = call("POST", url, ADD, clientCertificate());
		assertTrue(answer, answer.contains("<return>3</return>"));
		// These lines come from the factory's key manager while the handshake picks the client
		// alias.
		assertTrue(reporting.infos.toString(), reporting.infos.contains("Client alias chosen: client"));
		assertTrue(reporting.infos.contains("Private key found for: client"));
		assertTrue(reporting.infos.toString().contains("Presenting certificate chain CN=client from alias 'client'"));
		// HttpClient works through an SSLEngine, which picks its alias with chooseEngineClientAlias
		HttpRequest post = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml")
				.POST(HttpRequest.BodyPublishers.ofString(ADD)).build();
		answer = HttpClient.newBuilder().sslContext(clientCertificate()).build().send(post, HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(answer, answer.contains("<return>3</return>"));
		try {
			// Without a client certificate the server must refuse the handshake, which surfaces as
			// an IOException.
			call("POST", url, ADD, noCertificate());
			fail("answered a client without a certificate");
		} catch (IOException expected) {
		}
	}

	@Test
	public void mutualAuthenticationUsesTheTrustStoreSetting() throws Exception {
		// The server key store is paired with a separate trust store, so the client is accepted
		// only through trust.jks.
		String url = startHttps("mutual", "true", "keystore", "src/test/resources/serverkey.jks",
				"truststore", "src/test/resources/trust.jks", "trustpassword", "secret");
		String answer = call("POST", url, ADD, clientCertificate());
		assertTrue(answer, answer.contains("<return>3</return>"));
	}

	/**
	 * The factory signals a missing store by throwing an Error rather than an exception.
	 */
	@Test(expected = Error.class)
	public void factoryThrowsErrorForAMissingStore() {
		new SSLContextFactory(reporting).getInstance("TLS", "missing.jks", "secret");
	}
}
