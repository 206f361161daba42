/*
 * A checked exception with a fixed message and no fields.
 */
package pt.solnotra.solnotra.web;

/*
 * The captcha text wasn't entered correctly.
 */
public class WrongCaptchaException extends Exception {
	public WrongCaptchaException(SMSBorlixHTTPConnector connector) {
		super("Wrong captcha value");
	}
}
