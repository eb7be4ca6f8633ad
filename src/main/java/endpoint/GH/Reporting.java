/*
 * Callbacks for reporting a WSDL address, errors and informational messages.
 */
package endpoint.GH;

public interface Reporting {
	public void wsdl(String wsdl);
	public void error(String message);
	public void info(String message);
}
