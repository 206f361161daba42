/*
 * Holds the two cookies a later login sends; isComplete is true only once both are non-null, and
 * nothing here assigns them.
 */
package pt.solnotra.solnotra.web;

/*
 * The Clix cookies kept after a logout, sent on the next login.
 */
class ClixCookies {
	String ptickCookie;
	String stickCookie;
	
	ClixCookies(SMSBorlixHTTPConnector connector) {
	}
	
	boolean isComplete() {
		return ptickCookie != null && stickCookie != null;
	}
}
