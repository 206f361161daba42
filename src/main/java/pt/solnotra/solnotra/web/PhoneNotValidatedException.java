/*
 * A checked exception with a fixed message and no fields, telling the caller the state without any
 * session data.
 */
package pt.solnotra.solnotra.web;

/*
 * Login possible, but the account's phone number still has to be validated.
 */
public class PhoneNotValidatedException extends Exception {
	public PhoneNotValidatedException(SMSBorlixHTTPConnector connector) {
		super("Phone number not validated");
	}
}
