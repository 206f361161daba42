package pt.solnotra.solnotra.web;

/*
 * The captcha text wasn't entered correctly.
 */
public class NetworkException extends Exception {
	public NetworkException(SMSBorlixHTTPConnector connector) {
		super("Wrong captcha value");
	}
}
