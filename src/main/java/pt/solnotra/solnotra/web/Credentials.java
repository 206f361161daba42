package pt.solnotra.solnotra.web;

/*
 * The Clix cookies kept after a logout, sent on the next login.
 */
class Credentials {
	String user;
	String password;
	
	Credentials(SMSBorlixHTTPConnector connector) {
	}
	
	boolean isComplete() {
		return user != null && password != null;
	}
}
