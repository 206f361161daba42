package pt.solnotra.solnotra.web;

/*
 * The account was created but the registration wasn't confirmed: carries the registration cookie
 * (message), the e-mail offer page address (code) and the account details (detail).
 */
public class ServerError extends Exception {
	public String message;
	public String code;
	public CreatedAccount detail;
	
	public ServerError(SMSBorlixHTTPConnector connector) {
		super("Registration not confirmed");
	}
}
