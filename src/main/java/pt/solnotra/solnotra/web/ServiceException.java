package pt.solnotra.solnotra.web;

/*
 * The SMS validation code is wrong.
 */
public class ServiceException extends Exception {
	public ServiceException(SMSBorlixHTTPConnector connector) {
		super("Wrong SMS code");
	}
}
