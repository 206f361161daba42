/*
 * A checked exception carrying only a fixed message.
 */
package pt.solnotra.solnotra.web;

/*
 * Wrong login or password.
 */
public class WrongLoginException extends Exception {
	public WrongLoginException(SMSBorlixHTTPConnector connector) {
		super("Wrong login or password");
	}
}
