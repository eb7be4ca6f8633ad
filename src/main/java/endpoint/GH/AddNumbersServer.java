/*
 * Builds and starts a Jetty server from a Properties set read by key, choosing a plain or TLS
 * connector and installing a SOAPHandler for the base URL derived from scheme, host and port. The
 * constructor both configures and starts the server, then announces the WSDL address through the
 * shared Reporting object. stopService undoes this by stopping the server, clearing the announced
 * WSDL and dropping the server reference.
 */
package endpoint.GH;

import java.net.InetAddress;
import java.util.Properties;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class AddNumbersServer {

	private Reporting reporting;
	private Server server=null;
	
	public AddNumbersServer(Reporting reporting, Properties prop) throws Exception {
		try {
	        this.reporting=reporting;
			String host = prop.getProperty("host");
			// A missing or non-numeric port makes parseInt throw NumberFormatException, which the
			// catch below turns into a stop and rethrow.
			int port = Integer.parseInt(prop.getProperty("port"));
			String keyStorePath = prop.getProperty("keystore");
			String pwd = prop.getProperty("password");
			// A blank or missing trust store leaves the key store and its password to be trusted.
			boolean ownTrust = prop.getProperty("truststore", "").trim().length()>0;
			String trustStorePath = ownTrust ? prop.getProperty("truststore") : keyStorePath;
			String trustPwd = ownTrust ? prop.getProperty("trustpassword") : pwd;
			String sslProtocol = prop.getProperty("ssltype");
			// Only the exact string "HTTPS" selects TLS; "https", a blank value or a missing key
			// all give plain HTTP.
			boolean isSecure = ("HTTPS".equals(prop.getProperty("ssl")));
			boolean isMutual = Boolean.parseBoolean(prop.getProperty("mutual"));
			
			server=new Server();
			ServerConnector connector;
            if (isSecure) {
                SslContextFactory cf=new SslContextFactory();
                // The value "default", in any case, leaves the factory's own protocol choice in
                // place.
                if (!"default".equalsIgnoreCase(sslProtocol)) {
                    cf.setProtocol(sslProtocol);
            }
                cf.setKeyStoreType("JKS");
                cf.setKeyStorePath(keyStorePath);
                cf.setKeyStorePassword(pwd);
                cf.setTrustAll(false);
                // When true, the handshake demands a client certificate, checked against the trust
                // store set below.
                cf.setNeedClientAuth(isMutual);
                cf.setTrustStoreType("JKS");
                cf.setTrustStorePath(trustStorePath);
                cf.setTrustStorePassword(trustPwd);
                connector=new ServerConnector(server, cf);
			} else
			    connector=new ServerConnector(server);
            connector.setPort(port);
            // A non-blank host binds only that address; a blank one leaves the connector's host
            // unset, and the local address is used only to build the URL.
            if (host.trim().length()>0)
                connector.setHost(host);
            else
                host=InetAddress.getLocalHost().getHostAddress();
            String baseURL=(isSecure ? "https" : "http")+"://"+host+":"+port;
            server.setHandler(new SOAPHandler(reporting,baseURL));
            server.setConnectors(new Connector[]{connector});
			server.start();
			// Reported only after start() returns, so the WSDL address is shown only for a running
			// server.
			reporting.wsdl(baseURL+"/addNumbers?wsdl");
        } catch (Exception e) {
            // Stopping on any failure frees what did start, such as the bound port, and clears the
            // reference, so a later stopService finds nothing to stop.
            stopService();
            throw e;
        }
	}
	
	/**
	 * Can be called repeatedly: with no server it skips stop() but still clears the WSDL display,
	 * and stop errors are reported rather than thrown.
	 */
	public void stopService() {
        try {
            if (server!=null)
                server.stop();
            reporting.wsdl(null);
        } catch (Exception e) {
            reporting.error(String.format("Error stopping service: %s",e.getMessage()));
        } finally {
            server=null;
        }
	}
}
