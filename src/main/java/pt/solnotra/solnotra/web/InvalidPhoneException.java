/*
 * A checked exception with a fixed message and no fields of its own.
 */
package pt.solnotra.solnotra.web;

/*
 * The phone number to validate is invalid.
 */
public class InvalidPhoneException extends Exception {
	public InvalidPhoneException(SMSBorlixHTTPConnector connector) {
		super("Invalid phone number");
	}
}
