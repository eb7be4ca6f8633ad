/*
 * Builds an SSLContext whose key material is loaded from a JKS keystore found on the file system
 * or on the classpath. The default key manager for that keystore is wrapped in a delegate that
 * reports the client alias, certificate chain and private key chosen during handshakes. Trust
 * managers and the random source are left null, so JSSE defaults apply. Any setup failure is
 * rethrown as an Error.
 */
package endpoint.GH;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

public final class SSLContextFactory {

    /**
     * Used by the inner key manager delegate to report handshake key choices.
     */
    private final Reporting reporting;
    
    public SSLContextFactory(Reporting reporting) {
        this.reporting = reporting;
    }

    /**
     * Each call reloads the keystore and builds a new context; the same password unlocks both the
     * store and its keys, and the protocol string goes unchanged to SSLContext.getInstance.
     */
    public synchronized SSLContext getInstance(String protocol, String keystoreLocation, String pwd) {
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = getURLforLocation(keystoreLocation).openStream()) {
                keyStore.load(in,pwd.toCharArray());
            }
            
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, pwd.toCharArray());
            
            SSLContext ctx = SSLContext.getInstance(protocol);
            ctx.init(
            		new KeyManager[]{new X509ExtendedKeyManagerDelegate(keyManagerFactory.getKeyManagers())},
            		null, null);
            return ctx;
        } catch (Exception e) {
            throw new Error("Failed to initialize the outbound SSLContext", e);
        }
    }

    /**
     * An existing file wins. Otherwise the location is tried as a resource at the classpath root,
     * so "keystore.jks" becomes "/keystore.jks". If neither exists, the file URL is still returned
     * and openStream fails later. Any exception here is replaced by one naming only the location.
     */
    private URL getURLforLocation(String location) throws Exception {
        try {
            File f = new File(location);
            if (!f.exists()) {
                URL res = SSLContextFactory.class.getResource("/" + location);
                if (res != null) return res;
            }
            return f.toURI().toURL();
        }
        catch (Exception e) {
            throw new Exception ("Unable to load keystore from " + location);
        }
    }


    
    /**
     * Inner rather than static so it can reach the outer reporting field; every call is forwarded,
     * and only client alias choice, chain lookup and key lookup are reported.
     */
    private class X509ExtendedKeyManagerDelegate extends X509ExtendedKeyManager {
        private final X509ExtendedKeyManager keyManager;

        public X509ExtendedKeyManagerDelegate(KeyManager[] keyManagers) {
            // Only the first manager is used; a manager of another type would throw
            // ClassCastException, which getInstance turns into an Error.
            this.keyManager = (X509ExtendedKeyManager) keyManagers[0];
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            String clientAlias = keyManager.chooseClientAlias(keyType, issuers, socket);
            // A null alias means no key in the store matched the requested key types and issuers,
            // so each accepted authority is listed on its own line.
            if (clientAlias == null) {
                StringBuilder sb = new StringBuilder();
                for (Principal principal : issuers) {
                	sb. append("\n   "+ principal);
                }
                reporting.info("No private key pair found for the following certificate authorities" + sb.toString());
            } else {
                reporting.info("Client alias chosen: " + clientAlias);
            }
            return clientAlias;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return keyManager.chooseServerAlias(keyType, issuers, socket);
        }

        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            return keyManager.chooseEngineClientAlias(keyType, issuers, engine);
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return keyManager.chooseEngineServerAlias(keyType, issuers, engine);
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
        	X509Certificate[] certs = keyManager.getCertificateChain(alias);
            // The first certificate is the one presented as the end entity, so its subject
            // identifies what the peer will see.
            if (certs != null && certs.length != 0) {
            	reporting.info("Presenting certificate chain " + certs[0].getSubjectDN() + " from alias '" + alias + "' for mutual authentication.");
            } else {
            	reporting.info("No certificates found for alias '" + alias + "' when querying for certificate chain during mutual authentication.");
            }
            return certs;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return keyManager.getClientAliases(keyType, issuers);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            PrivateKey key = keyManager.getPrivateKey(alias);
            // A null key means the alias has no private key entry that the password unlocked.
            if (key == null) {
            	reporting.info("No key found for alias '" + alias + "' when querying for private key during mutual authentication.");
            } else {
            	reporting.info("Private key found for: " + alias);
            }
            return key;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return keyManager.getServerAliases(keyType, issuers);
        }
    }



    // Don't validate server certificates
    class TrustEveryone implements X509TrustManager {
    	public void checkClientTrusted(X509Certificate[] chain, String authenticationType) {
        }
        public void checkServerTrusted(X509Certificate[] chain, String authenticationType) {
        }
        public X509Certificate[] getAcceptedIssuers() {
        	return null;
        }
    }

}
