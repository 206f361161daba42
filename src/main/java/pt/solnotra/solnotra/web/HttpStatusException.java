package pt.solnotra.solnotra.web;

/*
 * Not enough SMS left to send every part to every contact.
 */
public class HttpStatusException extends Exception {
	/* The number of SMS left */
	public int status;
	
	public HttpStatusException(SMSBorlixHTTPConnector connector, int status) {
		super("Not enough SMS left: " + status);
		this.status = status;
	}
}
