/*
 * A checked exception with a fixed message and no fields beyond it.
 */
package pt.solnotra.solnotra.web;

/*
 * The locally saved session is no longer valid on the server.
 */
public class SessionExpiredException extends Exception {
	public SessionExpiredException(SMSBorlixHTTPConnector connector) {
		super("Local session no longer valid");
	}
}
