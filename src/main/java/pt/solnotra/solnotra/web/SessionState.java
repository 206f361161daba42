/*
 * Mirrors five session values between package fields and the connector's SharedPreferences: save
 * writes all of them in one commit, restore reads them back with null for any key not stored, and
 * the checks judge completeness, the Facebook form and an id match. Instances built from the same
 * connector share the keys, so a later restore sees the last save.
 */
package pt.solnotra.solnotra.web;

import android.content.SharedPreferences;

/*
 * The logged-in session, kept in the preferences so that a later send reuses it.
 */
class SessionState {
	private static final String SID_KEY = "SESSION_SID_COOKIE_KEY";
	private static final String PTICK_KEY = "SESSION_PTICK_COOKIE_KEY";
	private static final String STICK_KEY = "SESSION_STICK_COOKIE_KEY";
	private static final String REDIRECT_KEY = "SESSION_REDIRECT_URL_KEY";
	private static final String SESSION_ID_KEY = "SESSION_ID_KEY";
	
	private final SharedPreferences preferences;
	
	String sidCookie;
	String ptickCookie;
	String stickCookie;
	String redirectUrl;
	String sessionId;
	
	SessionState(SMSBorlixHTTPConnector connector) {
		preferences = connector.mPreferences;
	}
	
	void save() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SID_KEY, sidCookie);
		editor.putString(PTICK_KEY, ptickCookie);
		editor.putString(STICK_KEY, stickCookie);
		editor.putString(REDIRECT_KEY, redirectUrl);
		editor.putString(SESSION_ID_KEY, sessionId);
		// commit writes synchronously before returning; a field that is null removes its key, so
		// restore then yields null for it.
		editor.commit();
	}
	
	void restore() {
		sidCookie = preferences.getString(SID_KEY, null);
		ptickCookie = preferences.getString(PTICK_KEY, null);
		stickCookie = preferences.getString(STICK_KEY, null);
		redirectUrl = preferences.getString(REDIRECT_KEY, null);
		sessionId = preferences.getString(SESSION_ID_KEY, null);
	}
	
	/* A Facebook login only has the PHP session cookie */
	boolean isFacebook() {
		// Both must be the empty string, not null, so a session whose cookies were never stored
		// isn't taken for a Facebook one.
		return "".equals(ptickCookie) && "".equals(stickCookie);
	}
	
	boolean hasAllFields() {
		// Empty strings are non-null, so a Facebook session with its empty cookies still counts as
		// complete.
		return sidCookie != null && ptickCookie != null && stickCookie != null && redirectUrl != null && sessionId != null;
	}
	
	boolean matchesSessionId(String id) {
		// A null stored id matches nothing, not even a null argument.
		return sessionId != null && sessionId.equals(id);
	}
}
