/*
 * Checks the order that getProtocols returns: the default SSLContext's protocol first, the rest
 * sorted after it, no name twice, and TLSv1.2 among them.
 */
package endpoint.GH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.Test;

public class AvailableProtocolsTest {

	@Test
	public void listsTheDefaultFirstThenTheRestSortedOnce() throws Exception {
		List<String> protocols = AvailableProtocols.getProtocols();
		assertEquals(SSLContext.getDefault().getProtocol(), protocols.get(0));
		// The tail is copied before sorting so the returned list stays untouched for the
		// comparison.
		List<String> rest = new ArrayList<String>(protocols.subList(1, protocols.size()));
		Collections.sort(rest);
		assertEquals(rest, protocols.subList(1, protocols.size()));
		assertEquals(protocols.size(), new HashSet<String>(protocols).size());
		assertTrue(protocols.contains("TLSv1.2"));
	}
}
