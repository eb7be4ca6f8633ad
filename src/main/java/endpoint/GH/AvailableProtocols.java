/*
 * Probes a fixed list of protocol names once, at class load, keeping those for which an SSLContext
 * can be obtained. The result is sorted, with the JVM default context's protocol moved to the
 * front.
 */
package endpoint.GH;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

public class AvailableProtocols {
	private static String[] knownTypes={"SSLv2Hello","SSLv1","SSLv2","SSLv3","TLSv1","TLSv1.1","TLSv1.2","SSL","TLS","SSL_TLS"};
	private static ArrayList<String> availableTypes=new ArrayList<String>();
	
	static {
		/*
		 * Attempt to instantiate each context
		 */
		String defaultType = null;
		for (String type : knownTypes)
			try {
				// getInstance throwing means the protocol is unsupported, so it is skipped.
				SSLContext.getInstance(type);
				availableTypes.add(type);
			} catch (Exception ignore) {}

		try {
			defaultType=SSLContext.getDefault().getProtocol();
		} catch (NoSuchAlgorithmException error) {			
		}
		
		// Removing before sorting keeps the default listed once; for example, [SSL, TLS, TLSv1.2]
		// with default TLS becomes [TLS, SSL, TLSv1.2].
		availableTypes.remove(defaultType);
		Collections.sort(availableTypes);
		if (defaultType!=null)
			availableTypes.add(0, defaultType);
	}

	public static final List<String> getProtocols() {
		// Returns the shared list itself, not a copy.
		return availableTypes;
	}
	
	public static final String[] getProtocolsAsArray() {
		return availableTypes.toArray(new String[availableTypes.size()]);
	}
	
}
