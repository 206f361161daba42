package pt.solnotra.solnotra.web;

/*
 * The phone number to validate is invalid.
 */
public class RedirectException extends Exception {
	public RedirectException(SMSBorlixHTTPConnector connector) {
		super("Invalid phone number");
	}
}
