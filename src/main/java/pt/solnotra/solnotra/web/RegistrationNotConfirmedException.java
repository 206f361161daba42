/*
 * The constructor sets only the message: the three public fields stay null until the thrower
 * assigns them, so a catcher can't count on them.
 */
package pt.solnotra.solnotra.web;

/*
 * The account was created but the registration wasn't confirmed: carries the registration cookie,
 * the e-mail offer page address and the account details.
 */
public class RegistrationNotConfirmedException extends Exception {
	public String cookie;
	public String pageUrl;
	public CreatedAccount account;
	
	public RegistrationNotConfirmedException(SMSBorlixHTTPConnector connector) {
		super("Registration not confirmed");
	}
}
