package pt.solnotra.solnotra.web;

/*
 * The SMS validation code was wrong 3 times.
 */
public class AuthException extends Exception {
	public AuthException(SMSBorlixHTTPConnector connector) {
		super("SMS code failed 3 times");
	}
}
