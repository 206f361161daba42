/*
 * A checked exception whose only content is its fixed message.
 */
package pt.solnotra.solnotra.web;

/*
 * The SMS validation code was wrong 3 times.
 */
public class SmsCodeAttemptsException extends Exception {
	public SmsCodeAttemptsException(SMSBorlixHTTPConnector connector) {
		super("SMS code failed 3 times");
	}
}
