/*
 * Carries the remaining SMS count twice, in the message text and in the public remainingSms field
 * for a catcher to read.
 */
package pt.solnotra.solnotra.web;

/*
 * Not enough SMS left to send every part to every contact.
 */
public class NotEnoughSmsException extends Exception {
	public int remainingSms;
	
	public NotEnoughSmsException(SMSBorlixHTTPConnector connector, int remainingSms) {
		super("Not enough SMS left: " + remainingSms);
		this.remainingSms = remainingSms;
	}
}
