package pt.solnotra.solnotra.web;

/*
 * Wrong login or password.
 */
public class SessionException extends Exception {
	public SessionException(SMSBorlixHTTPConnector connector) {
		super("Wrong login or password");
	}
}
