/*
 * A checked exception with a fixed message, nothing more.
 */
package pt.solnotra.solnotra.web;

/*
 * The SMS validation code is wrong.
 */
public class WrongSmsCodeException extends Exception {
	public WrongSmsCodeException(SMSBorlixHTTPConnector connector) {
		super("Wrong SMS code");
	}
}
