package pt.solnotra.solnotra.web;

/*
 * The phone number to validate is already in use.
 */
public class CaptchaException extends Exception {
	public CaptchaException(SMSBorlixHTTPConnector connector) {
		super("Phone number already in use");
	}
}
