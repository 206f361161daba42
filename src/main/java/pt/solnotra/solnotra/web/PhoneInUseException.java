/*
 * A checked exception with a fixed message and nothing else to carry.
 */
package pt.solnotra.solnotra.web;

/*
 * The phone number to validate is already in use.
 */
public class PhoneInUseException extends Exception {
	public PhoneInUseException(SMSBorlixHTTPConnector connector) {
		super("Phone number already in use");
	}
}
