package pt.solnotra.solnotra.web;

/*
 * The locally saved session is no longer valid on the server.
 */
public class UnavailableException extends Exception {
	public UnavailableException(SMSBorlixHTTPConnector connector) {
		super("Local session no longer valid");
	}
}
