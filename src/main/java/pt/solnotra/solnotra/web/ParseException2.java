package pt.solnotra.solnotra.web;

/*
 * The Facebook login didn't lead to the send SMS page (invalid access token).
 */
public class ParseException2 extends Exception {
	public ParseException2(SMSBorlixHTTPConnector connector) {
		super("Facebook login failed");
	}
}
