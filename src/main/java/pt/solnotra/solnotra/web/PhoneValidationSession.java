/*
 * Wraps the SessionState of an account awaiting phone validation; isValid is true only when a
 * session was given and all five of its fields are non-null.
 */
package pt.solnotra.solnotra.web;

/*
 * The session of an account whose phone number still has to be validated.
 */
class PhoneValidationSession {
	final SessionState session;
	
	PhoneValidationSession(SMSBorlixHTTPConnector connector, SessionState session) {
		this.session = session;
	}
	
	boolean isValid() {
		return session != null && session.hasAllFields();
	}
}
