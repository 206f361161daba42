/*
 * A checked exception with a fixed message and no fields, so a catcher learns only that the token
 * login failed.
 */
package pt.solnotra.solnotra.web;

/*
 * The Facebook login didn't lead to the send SMS page (invalid access token).
 */
public class FacebookLoginException extends Exception {
	public FacebookLoginException(SMSBorlixHTTPConnector connector) {
		super("Facebook login failed");
	}
}
