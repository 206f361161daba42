/*
 * Drives a scripted web session against an SMS-sending site over HttpURLConnection. It logs in
 * with a password or an access token, reuses or restores a saved session, reads the remaining SMS
 * count, sends messages, and walks the account-creation and phone-validation forms. One instance
 * holds all state: every request helper overwrites mResponseCode, mPostResult, mCookies,
 * mLocationHeader and mImageBinaryResult, and callers inspect those fields right after each call,
 * so the order of requests matters. sendSms parses form keys from the page that
 * loginAndGetRemainingSms leaves in mPostResult, so login must come first. Registration runs
 * loadRegistrationCaptcha, createAccount, loadPhoneValidationCaptcha, requestPhoneValidation, then
 * submitPhoneValidationCode.
 */
package pt.solnotra.solnotra.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;
import pt.smsptapp.R;
import pt.solnotra.solnotra.MessageUtils;
import pt.solnotra.solnotra.SolnoTraApplication;

/**
 * Request outcomes are kept in instance fields rather than returned, so each public method reads
 * the fields set by the helper it just called before issuing the next request.
 */
public class SMSBorlixHTTPConnector {
	/**
	 * Created lazily by getInstance and kept for the life of the process, so its sessions and
	 * header maps persist across callers.
	 */
	private static SMSBorlixHTTPConnector instance = null;
	
	private final String logTag = SMSBorlixHTTPConnector.class.getSimpleName();
	/**
	 * Set by initSsl after its first run, so the default HTTPS socket factory is installed at most
	 * once per instance.
	 */
	private boolean sslInitialized;
	
	/**
	 * The most recently opened connection; each request helper replaces it and disconnects it
	 * before returning.
	 */
	HttpURLConnection connection;
	/**
	 * Raw Set-Cookie values of the last response, each as "name=value; attributes". Callers keep
	 * only the part before the first semicolon. The field is null when the response set no cookie,
	 * because the header map has no such key then.
	 */
	private List<String> mCookies;
	/**
	 * Body of the last text response, with line terminators dropped by readLine. A GET that
	 * returns an image leaves it unchanged, so it can still hold the page from an earlier request.
	 */
	private String mPostResult;
	/**
	 * Status of the last response. Redirects are never followed, so a 302 reaches the callers as
	 * is.
	 */
	private int mResponseCode;
	/**
	 * Location header of the last response, or null when the response had none. Login and
	 * registration read it after a 302.
	 */
	private String mLocationHeader;
	/**
	 * Header sets addressed by index: 0 site root, 1 credential POST, 2 post-login page, 3 send
	 * init, 4 send, 5 register page, 6 captcha image, 7 phone form, 8 code page, 9 code submit, 10
	 * logout, 11 token page, 12 token POST. Callers put Cookie and Referer into these shared maps,
	 * and those entries stay for every later request that uses the same index.
	 */
	private ArrayList<HashMap<String, String>> mHeaders;
	
	/**
	 * True when the next full login should load the ad from the login page.
	 * loginAndGetRemainingSms sets it to false after such a login and back to true after loading
	 * the ad separately.
	 */
	private boolean mFirstLogin;
	
	/**
	 * Cookies and redirect URL of the logged-in session. It is nulled when the phone still needs
	 * validation and rebuilt on each full login.
	 */
	SessionState mSession;
	/**
	 * Form cookie and captcha id from loadRegistrationCaptcha. createAccount requires this field
	 * and replaces its cookie at every step.
	 */
	RegistrationForm mRegisterSession;
	/**
	 * Set only when a login lands on the phone-registration page. The three phone-validation
	 * methods read their cookies from its session.
	 */
	PhoneValidationSession mValidatePhoneNumberSession;
	Context context;
	/**
	 * Cookies captured at logout; the next performLogin sends them along when they are complete.
	 */
	ClixCookies mClixSession;
	SharedPreferences mPreferences;
	/**
	 * Bytes of the last image response. Callers clear it before a captcha GET so they can tell
	 * whether an image actually arrived.
	 */
	private byte[] mImageBinaryResult;
	
	/**
	 * The Context is used only on the first call; later calls return the existing instance
	 * unchanged.
	 */
	public static SMSBorlixHTTPConnector getInstance(Context context) {
		if (instance == null) {
			instance = new SMSBorlixHTTPConnector(context);
		}
		return instance;
	}
		
	private SMSBorlixHTTPConnector(Context context) {
		// Headers are built first because every request method indexes into mHeaders.
		initHeaders();
		
		mSession = null;
		mRegisterSession = null;
		mValidatePhoneNumberSession = null;
		mFirstLogin = true;
		this.context = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sslInitialized = false;
	}
	
	/**
	 * Ends the current session on the server, then keeps the two cookies that the logout response
	 * sets so that the next performLogin can present them. A token session has only the session
	 * id, so only that cookie is sent for it.
	 */
	private void logout () {
		HashMap<String, String> headers = mHeaders.get(10);
		if (mSession.isFacebook()) {			
			headers.put("Cookie", mSession.sidCookie);
		} else {
			headers.put("Cookie", mSession.sidCookie + "; " + mSession.ptickCookie + "; " + mSession.stickCookie);			
		}
		// The redirect URL stored at login is sent as Referer. The entry stays in the shared map
		// at index 10.
		headers.put("Referer", mSession.redirectUrl);
		
		sendHttpGet("http://smsborlix.clix.pt/logout.html", headers);
		
		mClixSession = new ClixCookies(this);
		for(int i=0; i<mCookies.size(); ++i) {
			// Keeps only the name=value part; for example "CLIX_STICK=abc; path=/" becomes
			// "CLIX_STICK=abc", which is then matched by its prefix.
			String cookie = mCookies.get(i).split(";")[0];
			if (cookie.startsWith("CLIX_STICK")) {
				mClixSession.stickCookie = cookie;
			} else if (cookie.startsWith("CLIX_PTICK")) {
				mClixSession.ptickCookie = cookie;
			}
		}
	}
	
	/**
	 * Reuses the saved cookies to load the send page. On success the page stays in mPostResult,
	 * where loginAndGetRemainingSms reads the SMS count and sendSms reads the form keys. A login
	 * page means the cookies expired; the registration page means the phone is unvalidated.
	 */
	private void loginWithLocalSession() throws PhoneNotValidatedException, SessionExpiredException, PageException {
		HashMap<String, String> headers = mHeaders.get(0);
		if (mSession.isFacebook()) {			
			headers.put("Cookie", mSession.sidCookie);
		} else {
			headers.put("Cookie", mSession.sidCookie + "; " + mSession.ptickCookie + "; " + mSession.stickCookie);
		}
		
		sendHttpGet("http://smsborlix.clix.pt/", headers);
		
		// The send page is recognised by both hidden form field names. Any other status or body
		// falls into the three failure cases below.
		if (mResponseCode != 200 || !mPostResult.contains("__frm__submit") || !mPostResult.contains("__frm__key")) {
			/* If either string isn't found in the page, it isn't the send SMS page, and the login
			 * fails.
			 */
			if (mResponseCode == 200 && mPostResult.contains("Username/Email")) {
				// Login page shown, the local session is no longer valid
				throw new SessionExpiredException(this);
			} else if (mResponseCode == 200 && mPostResult.contains("Completa o registo no SMS Borlix para")) {
				// Login posible, but need to register phone number
				mValidatePhoneNumberSession = new PhoneValidationSession(this, mSession);
				// Nulling the session makes the next loginAndGetRemainingSms restore or rebuild it
				// from scratch.
				mSession = null;
				throw new PhoneNotValidatedException(this);
			} else {
				// The unexpected page is attached as custom report data before the report is sent,
				// so the report carries the HTML that failed to match.
				SolnoTraApplication.putCustomReportData("HTML_PAGE_KEY", mPostResult);
				SolnoTraApplication.reportException(new Exception("CUSTOM ACRA: SMSBorlixHTTPConnector, loginWithLocalSession: unexpected error performing login"));
				throw new PageException(this, mPostResult, false);
			}
		}
	}
	
	/**
	 * Runs the full login in up to three requests: the site root for the session id, the
	 * credential POST that returns a redirect, and the redirected page that must be the send page.
	 * The token path swaps the last two for loginWithFacebook. mSession must already be a fresh
	 * SessionState, because its fields are filled in here.
	 */
	private void performLogin(String user, String pass, boolean attemptClixLogin) throws IOException, FacebookLoginException, WrongLoginException, PhoneNotValidatedException, PageException {
		/****************************** 0 ********************************/
		// Loads login page to get PHP session id which should be valid during the whole session
		// The following fields should be gathered from the content:
		// + PHP session id (used in every request throughout session)
		HashMap<String, String> loginHeaders = mHeaders.get(0);
		
		// Cookies kept from an earlier logout are presented on the first request when both are
		// present.
		if (mClixSession != null && mClixSession.isComplete()) {
			loginHeaders.put("Cookie", mClixSession.ptickCookie + "; " + mClixSession.stickCookie);
		}
		sendHttpGet("http://smsborlix.clix.pt/", loginHeaders);
	
		// Check if request was successful; if connection to SMSBORLIX or HTTP request caused an unforeseen error, exit
		if (mResponseCode != 200 || !mPostResult.contains("Username/Email")) {
			// The root page must show the login form; anything else means the site did not answer
			// as expected.
			throw new PageException(this, mPostResult);
		}
		
		// Found PHP session id, store it for later usage
		mSession.sidCookie = mCookies.get(0).split(";")[0];
						
		// Only load the ad on the first login
		if (attemptClixLogin) {
			// The ad is parsed from the login page that is still in mPostResult, so this call has
			// to come before any further request.
			loadAd();
		}
		
		// The literal user "Facebook" selects token login, and pass then carries the access token.
		if (user.equals("Facebook")) {
			loginWithFacebook(pass);
		} else {
			/****************************** 1 ********************************/
			// Login in clix using Clix credentials and obtaining respective session cookies
			// The following fields should be gathered from the content:
			// + PT Tick session (used in every request throughout session)
			// + Stick Tick session (used in every request throughout session)
			// + Redirect location

			String postData = "login="+URLEncoder.encode(user, "UTF-8")+"&pass="+URLEncoder.encode(pass, "UTF-8")+"&x=79&y=10";
	
			HashMap<String, String> clixLoginHeaders = mHeaders.get(1);
			
			if (mClixSession != null && mClixSession.isComplete()) {
				clixLoginHeaders.put("Cookie", mClixSession.ptickCookie + "; " + mClixSession.stickCookie);
			}
			sendHttpPost("http://auth.clix.pt/login/?request_uri=http%3A%2F%2Fsmsborlix.clix.pt", postData,
					clixLoginHeaders);
	
			// A 200 that still shows the wrong-credentials text means the credentials were
			// rejected. Any other non-302 answer is an unexpected page.
			if (mResponseCode == 200 && mPostResult.contains("Introduza correctamente")) {
				// Wrong session and password, exit
				throw new WrongLoginException(this);
			} else
	
			// Check if request was successful; if connection to Clix or HTTP request caused an unforeseen error, exit
			if (mResponseCode != 302) {
				throw new PageException(this, mPostResult);
			}
			
			// Found PT Tick and St Tick session ids, store it for later usage
			mSession.ptickCookie = mCookies.get(0).split(";")[0];
			mSession.stickCookie = mCookies.get(1).split(";")[0];
			// Kept as the Referer for logout and for both sendSms requests.
			mSession.redirectUrl = mLocationHeader;
			
			/****************************** 2 ********************************/
			// Following redirect, Clix login successful; request SMS sending page in SMSBORLIX

			HashMap<String, String> loginResultHeaders = mHeaders.get(2);
			// All three cookies are joined with "; " into a single Cookie header, for example
			// "a=1; b=2; c=3".
			loginResultHeaders.put("Cookie", mSession.sidCookie + "; " + mSession.ptickCookie + "; " + mSession.stickCookie);
					
			sendHttpGet(mLocationHeader, loginResultHeaders);
			
			// The empty branch is the success case; the send page stays in mPostResult for the
			// callers.
			if (mResponseCode == 200 && mPostResult.contains("__frm__submit") && mPostResult.contains("__frm__key")) {
					
			} else if (mResponseCode == 200 && mPostResult.contains("Completa o registo no SMS Borlix para")) {
				// Login posible, but need to register phone number
				mValidatePhoneNumberSession = new PhoneValidationSession(this, mSession);
				// The session cookies now live only in mValidatePhoneNumberSession, which the
				// phone-validation methods use.
				mSession = null;
				throw new PhoneNotValidatedException(this);
			} else {
				/* If either string isn't found in the page, it isn't the send SMS page, and the login
				 * fails.
				 */
				throw new PageException(this, mPostResult);
			}
		}
	}
	
	/*
	 * Log in on Clix, SMSBORLIX and perform operations needed prior to sending an SMS (gather the
	 * required session cookies). This method checks if the current session is valid if the previous
	 * and requested credentials are the same
	 * 
	 * @param The user login/username.
	 * @param The user password.
	 * @return The number of remaining SMS
	 */
	public int loginAndGetRemainingSms(String user, String pass)
			 throws IOException, FacebookLoginException, WrongLoginException, PhoneNotValidatedException, PageException {
		// Records whether this call already loaded the ad during a full login, so it is not loaded
		// a second time at the end.
		boolean attemptedClixLogin = false;
		
		// Check if (from the object state) user is logged in and valid login credentials
		if (mSession == null || !mSession.hasAllFields()) {
			// Try to restore session from disk
			mSession = new SessionState(this);
			// Reached when no complete session is in memory; the session saved on disk is tried
			// next.
			mSession.restore();
		}
		
		// Sessions are keyed by the credentials, so a change of user or password forces a new
		// login.
		String sessionId = buildCredentialKey(user, pass);
		
		// A full login is needed when the session belongs to other credentials or is incomplete.
		// Otherwise the saved cookies are tried first.
		if (!mSession.matchesSessionId(sessionId) || !mSession.hasAllFields()) {
			// Restored session was from the older credentials, clear session data 
			if (mSession.hasAllFields()) {
				// Only a complete old session is logged out; this also captures the cookies that
				// performLogin will send next.
				logout();
			}
			mSession = new SessionState(this);
			mSession.sessionId = sessionId;
			// The ad is loaded during this login only when mFirstLogin is true.
			performLogin(user, pass, mFirstLogin);
			
			if (mFirstLogin) {
				// Login went right and the ad was loaded
				attemptedClixLogin = true;
				mFirstLogin = false;
			}

		} else {
			try {
				// If the cookies have expired, the catch below falls back to a full login with the
				// same credentials. PhoneNotValidatedException and PageException propagate to the
				// caller.
				loginWithLocalSession();
			} catch(SessionExpiredException e)  {
				// Local session no longer valid, re-do the login
				mSession = new SessionState(this);
				mSession.sessionId = sessionId;
				// Same handling as the full-login branch above, so the ad follows the same
				// mFirstLogin rule.
				performLogin(user, pass, mFirstLogin);
				
				if (mFirstLogin) {
					// Login went right and the ad was loaded
					attemptedClixLogin = true;
					mFirstLogin = false;
				}
			}

		}
		
		// Save session data
		mSession.save();

		// Trace: the first call does a full login with the ad, so attempted is true and
		// mFirstLogin becomes false. A second call on valid cookies loads the ad here and sets
		// mFirstLogin to true, so a later full login loads it again.
		if (!attemptedClixLogin) {
			// Ad wasn't loaded during login, load it now
			loadAd();
			mFirstLogin = true;
		}
		
		// Extract remaining number of SMS form mPostResult (server response form SMS login)
		return Integer.parseInt(matchRequiredGroup("<!-- inicio numero sms restantes -->\\s+<span class=\"number\">(\\d+)</span>", mPostResult));
	}
	
	/**
	 * Logs in with an access token instead of credentials, giving only a session id cookie. The
	 * other cookie fields and the redirect URL are blanked so they hold no values from an earlier
	 * session.
	 */
	private void loginWithFacebook(String accessToken) throws FacebookLoginException, WrongLoginException, PhoneNotValidatedException, PageException {
		mSession.stickCookie = "";
		mSession.ptickCookie = "";
		mSession.redirectUrl = "";
		
		/****************************** 11 ********************************/
		// Load the Facebook login page
		// The following fields should be gathered from the content:
		// + PHP session id
		sendHttpGet("http://smsborlix.clix.pt/fblogin/?", mHeaders.get(11));
		
		// Both the page load and the token POST must return the page containing the token form
		// field before the send page is requested.
		if (mResponseCode != 200 || !mPostResult.contains("frmAccessToken")) {
			throw new PageException(this, mPostResult);
		}
		
		// Found PHP session id, store it for later usage
		mSession.sidCookie = mCookies.get(0).split(";")[0];
		
		/****************************** 12 ********************************/
		// Check login with Facebook access token
		// The following fields should be gathered from the content:
		// + n/a
		HashMap<String, String> facebookLoginHeaders = mHeaders.get(12);
		facebookLoginHeaders.put("Cookie", mSession.sidCookie);

		// The token is appended to the body exactly as passed in.
		String postData = "access_token=" + accessToken;
		sendHttpPost("http://smsborlix.clix.pt/fblogin/?", postData, facebookLoginHeaders);
		
		if (mResponseCode != 200 || !mPostResult.contains("frmAccessToken")) {
			throw new PageException(this, mPostResult);
		}
		
		/****************************** 2 ********************************/
		// Request SMS sending page in SMSBORLIX.
		// (same request as performLogin() on non-Facebook login)
		
		HashMap<String, String> facebookLoginResultHeaders = mHeaders.get(2);
		// Only the session id is sent here; the map at index 2 is shared with the credential path
		// and keeps this Cookie value until it is next set.
		facebookLoginResultHeaders.put("Cookie", mSession.sidCookie);

		sendHttpGet("http://smsborlix.clix.pt/", facebookLoginResultHeaders);
		
		// Outcomes: the send page means success; the wrong-credentials text gives
		// WrongLoginException; the registration page moves the session to phone validation; any
		// other page gives FacebookLoginException.
		if (mResponseCode == 200 && mPostResult.contains("__frm__submit") && mPostResult.contains("__frm__key")) {
			
		} else if (mResponseCode == 200 && mPostResult.contains("Introduza correctamente")) {
			// Wrong session and password, exit
			throw new WrongLoginException(this);
		} else if (mResponseCode == 200 && mPostResult.contains("Completa o registo no SMS Borlix para")) {
			// Login posible, but need to register phone number
			mValidatePhoneNumberSession = new PhoneValidationSession(this, mSession);
			mSession = null;
			throw new PhoneNotValidatedException(this);
		} else {
			/* If either string isn't found in the page, it isn't the send SMS page, and the login
			 * fails.
			 */
			throw new FacebookLoginException(this);
		}
	}

	/**
	 * Installs a default TLS socket factory built with the default key managers, trust managers
	 * and random source, which is what null arguments mean to SSLContext.init. The flag is set
	 * even when setup throws, so a failure is only printed once and is not retried.
	 */
	private void initSsl() {
		if (!sslInitialized) {
			SSLContext ctx;
			try {
				ctx = SSLContext.getInstance("TLS");
				ctx.init(null, null, null);
			    HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		    sslInitialized = true;
		}
	}
	
	/*
	 * Loads the account registration form, keeping its cookie and captcha id for createAccount,
	 * and then the captcha image.
	 * 
	 * @return The captcha image (PNG bytes).
	 */
	public byte[] loadRegistrationCaptcha() throws IOException, PageException {
		// Cleared first, so a failed load never leaves an earlier form usable by createAccount.
		mRegisterSession = null;
		
		// A fresh empty header map is used, so none of the shared Cookie entries are sent to this
		// host.
		sendHttpsGet("https://registo.clix.pt/criar_conta_embedded/", new HashMap<String, String>());
		
		// A null cookie list would make the get(0) below fail, so it is rejected up front as a
		// page error.
		if (mResponseCode != 200 || mCookies == null) {
			throw new PageException(this, mPostResult);
		}
		
		// Found the form cookie and the captcha id, store them for createAccount
		RegistrationForm registerSession = new RegistrationForm();
		registerSession.cookie = mCookies.get(0).split(";")[0];
		// The hidden captcha id must be present. createAccount posts it back together with the
		// user's captcha answer.
		registerSession.captchaId = matchRequiredGroup("<input type=\"hidden\" name=\"captcha_id\" value=\"([^\"]+)\"", mPostResult);
		mRegisterSession = registerSession;
		
		// A text response never sets this field, so clearing it lets the check below detect a
		// response that was not an image.
		mImageBinaryResult = null;
		sendHttpGet("http://captcha.services.clix.pt/?id=" + URLEncoder.encode(mRegisterSession.captchaId, "UTF-8"), mHeaders.get(6));
		
		// PageException receives null here because there is no HTML page to attach.
		if (mResponseCode != 200 || mImageBinaryResult == null) {
			throw new PageException(this, null);
		}
		
		return mImageBinaryResult;
	}
	
	/*
	 * Creates a Clix account.
	 * 
	 * @param name The account name.
	 * @param captchaInput The captcha input.
	 * @return The account details as a CreatedAccount object.
	 */
	@SneakyThrows
	public CreatedAccount createAccount (String name, String captchaInput) throws IOException, RegistrationNotConfirmedException, WrongCaptchaException, PageException {
		/* If the final page doesn't confirm the account creation, a RegistrationNotConfirmedException carrying the
		 * account details is thrown.
		 */
		if (mRegisterSession == null || !mRegisterSession.isComplete()) {
			throw new PageException(this, null);
		}
		// Six characters drawn from 36 lowercase letters and digits. The password, reminder
		// question and answer are generated here and returned to the caller in the account.
		String password = randomAlphanumeric(6);
		String remQuestion = randomAlphanumeric(6);
		String remAnswer = randomAlphanumeric(6);
		 
		String postData;
		try {
			// The password is sent twice, for pass and pass_again. The fixed button coordinates,
			// step name and skin complete the form.
			postData = "name="+URLEncoder.encode(name, "UTF-8")+"&pass="+URLEncoder.encode(password, "UTF-8") +
					   "&pass_again="+URLEncoder.encode(password, "UTF-8")+"&rem_question="+URLEncoder.encode(remQuestion, "UTF-8") +
					   "&rem_answer="+URLEncoder.encode(remAnswer, "UTF-8")+"&captcha_id="+URLEncoder.encode(mRegisterSession.captchaId, "UTF-8") +
					   "&captcha_value="+URLEncoder.encode(captchaInput, "UTF-8")+"&btn_continuar.x="+URLEncoder.encode("45", "UTF-8") +
					   "&btn_continuar.y="+URLEncoder.encode("8", "UTF-8")+"&mw_step="+URLEncoder.encode("formulario_registo", "UTF-8") +
					   "&skin="+URLEncoder.encode("clix", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PageException(this, null);
		}
		
		// A local map, cleared and refilled before each request, so only the latest form cookie is
		// sent.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", mRegisterSession.cookie);
		sendHttpsPost("https://registo.clix.pt/criar_conta_embedded/", postData, headers);

		// A 200 carrying the wrong-numbers text means a bad captcha answer; any other non-redirect
		// is an unexpected page.
		if (mResponseCode != 302) {
			if (mResponseCode == 200 && mPostResult.contains("Não foram inseridos os números corretos.")) {
				throw new WrongCaptchaException(this);
			} else {
				throw new PageException(this, mPostResult);
			}			
		}
		
		// The form cookie is replaced after every response, and each following request sends the
		// newest one.
		mRegisterSession.cookie = mCookies.get(0).split(";")[0];
		// The redirect target is kept because the mail-choice POST below is sent to the same URL.
		String phoneUrl = mLocationHeader;
		
		headers.clear();
		headers.put("Cookie", mRegisterSession.cookie);
		sendHttpsGet(phoneUrl, headers);
		
		// The email choice page is recognised by its suggestion text.
		if (mResponseCode != 200 || !mPostResult.contains("O Optimus Clix sugere-lhe")) {
			throw new PageException(this, mPostResult);
		}

		mRegisterSession.cookie = mCookies.get(0).split(";")[0];
		// Takes the first suggested address from the mail_1 label. With report set to true, a
		// missing match throws a reported PageException.
		String clixMailStr = matchGroup("<label for=\"mail_1\"><b>([a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+)</b></label>",mPostResult, true);
		
		headers.clear();
		headers.put("Cookie", mRegisterSession.cookie);
		
		CreatedAccount account = new CreatedAccount();
		account.username = name;
		account.email = clixMailStr;
		account.password = password;
		account.remQuestion = remQuestion;
		account.remAnswer = remAnswer;
		
		// Built before the last steps so that, if the final page lacks the success text, the
		// caller still gets the cookie, page URL and generated credentials.
		RegistrationNotConfirmedException error = new RegistrationNotConfirmedException(this);
		error.cookie = mRegisterSession.cookie;
		error.pageUrl = phoneUrl;
		error.account = account;
		
		// Chooses the first offered address (offer_1) and leaves the custom address field empty.
		String sendMail = "mail=offer_1&mail_personalizado=&btn_continuar_email.x=59&btn_continuar_email.y=12";
		sendHttpsPost(phoneUrl, sendMail, headers);
		
		// Only a redirect counts as accepted; its Location is loaded next, with the replaced
		// cookie.
		if (mResponseCode != 302) {
			throw new PageException(this, null);
		}
		
		mRegisterSession.cookie = mCookies.get(0).split(";")[0];
		headers.clear();
		headers.put("Cookie", mRegisterSession.cookie);
		sendHttpsGet(mLocationHeader, headers);
		
		if (mResponseCode != 200) {
			throw new PageException(this, mPostResult);
		}
		
		// Any 200 page without the success text throws the prepared exception, not a
		// PageException.
		if (!mPostResult.contains("A sua conta foi criada com sucesso!")) {
			throw error;
		}
		
		return account;
	}
	
	/*
	 * Logs the new account in to get the phone validation session (its phone number isn't
	 * validated yet), then loads the phone validation page and the captcha image it names.
	 * 
	 * @param email The account email.
	 * @param password The account password.
	 * @return The captcha image (PNG bytes).
	 */
	public byte[] loadPhoneValidationCaptcha(String email, String password) throws IOException, PageException {
		// Logs the new account in to reach the phone-registration page, then loads the captcha
		// that page links to. The expected outcome of the login is PhoneNotValidatedException,
		// which sets mValidatePhoneNumberSession. A complete login means the phone needs no
		// validation, and this method rejects it.
		mValidatePhoneNumberSession = null;
		// A fresh session keyed by these credentials, because performLogin fills its fields.
		mSession = new SessionState(this);
		mSession.sessionId = buildCredentialKey(email, password);
		try {
			// Passing false skips the ad download for this login.
			performLogin(email, password, false);
		} catch (PhoneNotValidatedException e) {
			// Login possible, but need to register phone number: mValidatePhoneNumberSession is set
		} catch (FacebookLoginException e) {
			throw new PageException(this, mPostResult);
		} catch (WrongLoginException e) {
			throw new PageException(this, mPostResult);
		}
		
		// This covers a login that fully succeeded and so set no validation session, and a
		// validation session that reports itself invalid.
		if (mValidatePhoneNumberSession == null || !mValidatePhoneNumberSession.isValid()) {
			throw new PageException(this, mPostResult);
		}
		
		HashMap<String, String> registerPageHeaders = mHeaders.get(5);
		registerPageHeaders.put("Cookie", mValidatePhoneNumberSession.session.sidCookie
												+ "; " + mValidatePhoneNumberSession.session.ptickCookie
												+ "; " + mValidatePhoneNumberSession.session.stickCookie);
		// Uses header set 5 with the three cookies of the validation session.
		sendHttpGet("http://smsborlix.clix.pt/register/index.html", registerPageHeaders);
		
		if (mResponseCode != 200) {
			throw new PageException(this, mPostResult);
		}
		// The first captcha image URL in the page is taken as is, including its id.
		String captchaUrl = matchRequiredGroup("<img src=\"(http://captcha\\.services\\.clix\\.pt/\\?id=[^\"]+)\"", mPostResult);
		
		// Cleared so that a non-image reply is detected below, as in loadRegistrationCaptcha.
		mImageBinaryResult = null;
		sendHttpGet(captchaUrl, mHeaders.get(6));
		
		if (mResponseCode != 200 || mImageBinaryResult == null) {
			throw new PageException(this, null);
		}
		
		return mImageBinaryResult;
	}
	
	/*
	 * Attempts to validate the phone number to activate SMSBORLIX. A PIN is sent via SMS, but the validation
	 * doesn't wait for it to succeed. Proceed to submitPhoneValidationCode to validate using the SMS PIN
	 * received.
	 * 
	 * @param email The account email.
	 * @param phone The phone number to validate phone number.
	 * @param sex The sex to validate phone number.
	 * @param birthDay The birth day to validate phone number.
	 * @param birthMonth The birth month to validate phone number.
	 * @param birthYear The birth year to validate phone number.
	 * @param captchaInput The captcha input to validate phone number.
	 * @return Nothing, although if the process failed there might be some exceptions.
	 */
	public void requestPhoneValidation (String email, String phone, String sex, String birthDay, String birthMonth, String birthYear, String captchaInput)
				throws WrongCaptchaException, InvalidPhoneException, PhoneInUseException, PageException, IOException {
		// Needs the validation session from loadPhoneValidationCaptcha; without it, no request is
		// sent.
		if (mValidatePhoneNumberSession == null || !mValidatePhoneNumberSession.isValid()) {
			throw new PageException(this, null);
		}
		
		/*
		 * POST Method: Request Parameters
		 * - VALIDATE PHONE NUMBER -
		 * __frm__submit: 1
		 * __frm__email
		 * __frm__phone
		 * __frm__sex
		 * __frm__birthday: dd
		 * __frm__birthday: mm
		 * __frm__birthday: yyyy
		 * __frm__captcha
		 * x: 101
		 * y: 8
		 */
		
		String postData;
		try {
			// The birthday field is repeated three times, in day, month and year order. Email,
			// phone and captcha are URL-encoded; sex and the date parts are appended as passed.
			postData = "__frm__submit=1&__frm__email="+URLEncoder.encode(email, "UTF-8")+"&__frm__phone="+URLEncoder.encode(phone, "UTF-8") +
					 "&__frm__sex="+sex+"&__frm__birthday="+birthDay+"&__frm__birthday="+birthMonth+"&__frm__birthday="+birthYear +
					 "&__frm__captcha="+URLEncoder.encode(captchaInput, "UTF-8") + "&x=101&y=8";
		} catch (UnsupportedEncodingException e) {
			throw new PageException(this, null);
		}
		
		HashMap<String, String> validatePhoneNumberHeaders = mHeaders.get(7);
		validatePhoneNumberHeaders.put("Cookie", mValidatePhoneNumberSession.session.sidCookie 
												+ "; " + mValidatePhoneNumberSession.session.ptickCookie 
												+ "; " + mValidatePhoneNumberSession.session.stickCookie);
		sendHttpPost("http://smsborlix.clix.pt/register/index.html", postData,
						validatePhoneNumberHeaders);

		// The error texts are checked in order: invalid phone, then phone in use, then wrong
		// captcha. A 200 with none of them continues to the code page.
		if (mResponseCode != 200) {
			throw new PageException(this, null);
		} else if (mPostResult.contains("Inválido")) {
			throw new InvalidPhoneException(this);
		} else if (mPostResult.contains("J&aacute; em uso")) {
			throw new PhoneInUseException(this);
		} else if (mPostResult.contains("C&oacute;digo inv&aacute;lido")) {
				throw new WrongCaptchaException(this);
		}
		
		// Load the page where the received SMS code is to be entered
		HashMap<String, String> smsCodeReceivedHeaders = mHeaders.get(8);
		smsCodeReceivedHeaders.put("Cookie", mValidatePhoneNumberSession.session.sidCookie
												+ "; " + mValidatePhoneNumberSession.session.ptickCookie
												+ "; " + mValidatePhoneNumberSession.session.stickCookie);
		// The page where the received code is entered must load with its instruction text.
		// Otherwise the HTML is reported and a PageException is thrown.
		sendHttpGet("http://smsborlix.clix.pt/register/index.html?no_top=1&extra_class=1", smsCodeReceivedHeaders);
		
		if (mResponseCode != 200 || !mPostResult.contains("inserir aqui para terminar o registo")) {
			SolnoTraApplication.putCustomReportData("HTML_PAGE_KEY", mPostResult);
			SolnoTraApplication.reportException(new Exception ("CUSTOM ACRA: SMSBorlixHTTPConnector, "
					+ "requestSMSValidatePhoneNumber: unexpected error validating phone number"));
			throw new PageException(this, mPostResult, false);
		}
	}
	
	/*
	 * Submits the SMS PIN received to perform the phone number validation and activation of SMSBORLIX.
	 * 
	 * @param SMSValidationCode The SMS PIN received.
	 * @return Nothing, although if the process failed there might be some exceptions.
	 */
	public void submitPhoneValidationCode (String SMSValidationCode) throws SmsCodeAttemptsException, WrongSmsCodeException, PageException, IOException {
		// Same precondition as requestPhoneValidation. This case is reported before throwing,
		// since it means the steps ran out of order.
		if (mValidatePhoneNumberSession == null || !mValidatePhoneNumberSession.isValid()) {
			SolnoTraApplication.reportException(new Exception ("CUSTOM ACRA: SMSBorlixHTTPConnector, "
					+ "submitSMSCodeValidatePhoneNumber: mValidatePhoneNumberSession is NULL or INVALID"));
			throw new PageException(this, null, false);
		}
		
		/*
		 * POST Method: Request Parameters
		 * - SMS CONFIRMATION CODE RECEIVED AND SENT -
		 * __frm__submit: 1
		 * __frm__code
		 * x: 103
		 * y: 22
		 */
		String postData =  "__frm__submit=1&__frm__code=" + URLEncoder.encode(SMSValidationCode, "UTF-8") + "&x=103&y=22";
		
		HashMap<String, String> submitSmsCodeHeaders = mHeaders.get(9);
		submitSmsCodeHeaders.put("Cookie", mValidatePhoneNumberSession.session.sidCookie
				+ "; " + mValidatePhoneNumberSession.session.ptickCookie
				+ "; " + mValidatePhoneNumberSession.session.stickCookie);
		sendHttpPost("http://smsborlix.clix.pt/register/index.html?no_top=1&extra_class=1", postData,
						submitSmsCodeHeaders);
		// A 200 without the wrong-code or three-attempts text is taken as success; nothing else is
		// checked.
		if (mResponseCode != 200) {
			throw new PageException(this, mPostResult);
		} else if (mPostResult.contains("C&oacute;digo inv&aacute;lido")) {
			throw new WrongSmsCodeException(this);
		} else if (mPostResult.contains("Errou o c&oacute;digo por 3 vezes, deseja")) {
			throw new SmsCodeAttemptsException(this);
		}
	}
	
	
	/* SEND SMS HTTP CALLS */
	
	/*
	 * Sends one SMS using the hidden __frm__submit and __frm__key values of the current send SMS page.
	 * 
	 * @param phoneNumber The destination phone number.
	 * @param message The message content.
	 * @return The number of SMS left.
	 */
	private int sendSms (String phoneNumber, String message) throws UnsupportedEncodingException, PageException {
		// Check if (from the object state) user is logged in and valid login credentials
		if (mSession == null || !mSession.hasAllFields()) {
			throw new PageException(this, null);
		}
		
		// Make first call with no message or phone parameters
		// Get from page __frm__submit and __frm__key values
		String smsSubmitPage = mPostResult;
		// For example, input type="hidden" value="a1b2" name="__frm__submit" yields "a1b2". A
		// missing input throws PageException.
		String submitKey = matchRequiredGroup("input type=\"hidden\" value=\"(\\w+)\" name=\"__frm__submit\"", smsSubmitPage);
		String postData;
		String formKey = matchRequiredGroup("input type=\"hidden\" value=\"(\\w+)\" name=\"__frm__key\"", smsSubmitPage);
		
		HashMap<String, String> initSendHeaders = mHeaders.get(3);
		initSendHeaders.put("Cookie", mSession.sidCookie + "; " + mSession.ptickCookie + "; " + mSession.stickCookie);
		initSendHeaders.put("Referer", mSession.redirectUrl);
		// The init request sends the form key with an empty phone and message.
		postData = "key=" + formKey + "&__frm__phone=&__frm__message=";
		sendHttpPost("http://smsborlix.clix.pt/ajax/video/", postData,
				initSendHeaders);
		
		// The init reply must contain the send-button script before the real submit is made.
		if (mResponseCode != 200 || !mPostResult.contains("smsborlix._send_button")) {
			throw new PageException(this, mPostResult);
		}
		
		// Send the message, receiving in mPostResult the server response (containing the remaining number of SMS)
		HashMap<String, String> smsSendHeaders = mHeaders.get(4);
		smsSendHeaders.put("Cookie", mSession.sidCookie + "; " + mSession.ptickCookie + "; " + mSession.stickCookie);
		smsSendHeaders.put("Referer", mSession.redirectUrl);
		// Both keys from the page are posted back; only the message is URL-encoded.
		postData = "__frm__submit="+submitKey+"&__frm__key="+formKey+"&__frm__phone="+phoneNumber+"&__frm__message="+URLEncoder.encode(message, "UTF-8");
		sendHttpPost("http://smsborlix.clix.pt/", postData,
				smsSendHeaders);
		
		// The empty branch is success; any other outcome throws with the response page attached.
		if (mResponseCode == 200 && mPostResult.contains("SMS enviado com sucesso!")) {
			
		} else {
			throw new PageException(this, mPostResult);
		}
		
		// For example, "var _sms_available = 9;" in the response gives 9.
		return Integer.parseInt(matchRequiredGroup("var _sms_available = (\\d+);", mPostResult));
	}
	
	/**
	 * Sends a message to a given list of contacts by dispatching a separate HTTP connection to send each SMS.
	 * The message is split in shorter messages if needed.
	 * 
	 * @param The name the session is tied to.
	 * @param The password for the session.
	 * @param The list of phone numbers which will receive the message.
	 * @param The message to be sent.
	 * @return The number of SMS left for the current name/session.
	 */
	public int sendSmsToContacts(String name, String password, ArrayList<String> contacts, String message)
			 throws IOException, FacebookLoginException, WrongLoginException, NotEnoughSmsException, PhoneNotValidatedException, PageException {
		// Logs in once, checks that there is enough credit for every part to every contact, then
		// sends each part as its own request. It returns the count reported by the last send, or
		// the count from login when nothing was sent.
		int remainingSMS = 0;
		// In case the message is too big for one SMS, split the message
		ArrayList<String> messages = MessageUtils.splitMessageWithSignature(context, message);
		remainingSMS = loginAndGetRemainingSms(name, password);
		
		// For example, 2 parts to 3 contacts need 6 SMS; with 5 remaining it throws before sending
		// anything.
		if (remainingSMS < messages.size()*contacts.size()) {
			/* Avoid sending multiple messages in case the first few could succeed even when there's
			* not enough credit for all of them.
			*/
			throw new NotEnoughSmsException(this, remainingSMS);
		}
		
		// Contacts form the outer loop, so every part goes to one contact before the next contact
		// starts.
		for(String contact : contacts) {
			// Send each message part in a separate request
			for(String m : messages) {
				remainingSMS = sendSms(contact, m);
				
				try {
					// Wait before sending the next message
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					// An interrupt is only reported; sending goes on with the next part.
					SolnoTraApplication.reportException(e);
				}
			}
		}
		
		return remainingSMS;
	}
	
	/**
	 * Takes the ad link and image URL from the page currently in mPostResult, stores the link in
	 * preferences and saves the decoded image. If either pattern is missing, it returns without
	 * changing anything; download errors propagate as IOException.
	 */
	private void loadAd () throws IOException {
		
		String adUrl, imgUrl;
		try {
			// Report is false for both matches, so a page without an ad causes no crash report.
			adUrl = matchGroup("<div class=\"openx\">[\\s]+<a href='([^']+)",mPostResult, false);
			imgUrl = matchGroup("target='_blank'><img src='([^']+)",mPostResult, false);
		} catch (PageException e) {
			return;
		}
		
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(context.getString(R.string.prefAdUrlKey), adUrl);
		// commit writes the preference synchronously before the image download starts.
		editor.commit();
		
		// The image URL is opened without the header sets and decoded directly from the stream. It
		// is saved under a fixed file name, so each ad replaces the previous one.
		Bitmap image = BitmapFactory.decodeStream(new URL(imgUrl).openConnection().getInputStream());
		MessageUtils.saveBitmap(context, image, "clix_downloaded_ad.jpg");
	}
	
	@SneakyThrows
	@SuppressWarnings("unchecked")
	private void sendHttpGet(String url, HashMap<String, String> headers) {
		URL http = new URL(url);
						
		connection = (HttpURLConnection) http.openConnection();
		connection.setRequestMethod("GET");
		connection.setUseCaches(false);
		// Redirects are turned off so that callers see the 302 and its Location, and can capture
		// the cookies set on it.
		connection.setInstanceFollowRedirects(false);
		// Connect and read each time out after 30 seconds.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		
		if (headers != null) {
			Set s = headers.entrySet( );
			Iterator it = s.iterator( );
	
			while (it.hasNext( )) {
				// get key
				Map.Entry entry = (Map.Entry)it.next( );
				String key = (String)entry.getKey( );
				// Every entry of the given map is sent, including any Cookie or Referer left in it
				// by earlier callers.
				connection.setRequestProperty(key, headers.get(key));
			}
		}
					
		// This call sends the request; the header and body reads below use its response.
		mResponseCode = connection.getResponseCode();

		if (connection.getHeaderFields() == null) {
			IOException e = new IOException ("CUSTOM ACRA: SMSBorlixHTTPConnector, sendHttpGET: getHeaderFields() returned null");
			SolnoTraApplication.reportException(e);
			throw e;
		}
		
		// Content-Type decides the branch: image responses fill mImageBinaryResult and leave
		// mPostResult untouched.
		if (connection.getHeaderField("Content-Type") != null
				&& connection.getHeaderField("Content-Type").startsWith("image")) {
			// Content is image, get the binary data and store it
			
			InputStream is = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();               

            int current = 0;
		    byte[] buffer = new byte[1024];
		    // Copies in 1024-byte chunks until read returns -1 at end of stream.
		    while(-1 != (current = is.read(buffer))) {
		        bos.write(buffer, 0, current);
		    }
		    bos.close();
		    is.close();

		    mImageBinaryResult = bos.toByteArray();				
		} else {
			// Normal HTML page, store the content
			BufferedReader bReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line = null;
			StringBuffer result = new StringBuffer();
			// readLine drops line terminators, so the page is stored as one line with its lines
			// joined directly.
			while ((line = bReader.readLine()) != null) {
				result.append(line);	   
			}
			bReader.close();

			mPostResult = result.toString();
		}
	
		mLocationHeader = connection.getHeaderField("Location");
		// Read after the body; a response without Set-Cookie leaves this null.
		mCookies = connection.getHeaderFields().get("Set-Cookie");
		
		connection.disconnect();
	}
	
	@SneakyThrows
	@SuppressWarnings("unchecked")
	private void sendHttpsGet(String url, HashMap<String, String> headers) {
		initSsl();
		URL https = new URL(url);
						
		connection = (HttpsURLConnection) https.openConnection();
		connection.setRequestMethod("GET");
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		
		if (headers != null) {
			Set s = headers.entrySet( );
			Iterator it = s.iterator( );
	
			while (it.hasNext( )) {
				// get key
				Map.Entry entry = (Map.Entry)it.next( );
				String key = (String)entry.getKey( );
				connection.setRequestProperty(key, headers.get(key));
			}
		}
		
		// connect is explicit here; getResponseCode would otherwise open the connection itself.
		connection.connect();
		mResponseCode = connection.getResponseCode();

		if (connection.getHeaderFields() == null) {
			IOException e = new IOException ("CUSTOM ACRA: SMSBorlixHTTPConnector, sendHttpsGET: getHeaderFields() returned null");
			SolnoTraApplication.reportException(e);
			throw e;
		}
		
		if (connection.getHeaderField("Content-Type") != null
				&& connection.getHeaderField("Content-Type").startsWith("image")) {
			// Content is image, get the binary data and store it
			
			InputStream is = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();               

            int current = 0;
		    byte[] buffer = new byte[1024];
		    while(-1 != (current = is.read(buffer))) {
		        bos.write(buffer, 0, current);
		    }
		    bos.close();
		    is.close();

		    mImageBinaryResult = bos.toByteArray();				
		} else {
			// Normal HTML page, store the content
			BufferedReader bReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line = null;
			StringBuffer result = new StringBuffer();
			while ((line = bReader.readLine()) != null) {
				result.append(line);
			}
			bReader.close();

			mPostResult = result.toString();
		}
	
		mLocationHeader = connection.getHeaderField("Location");
		mCookies = connection.getHeaderFields().get("Set-Cookie");
		
		connection.disconnect();
	}
	
	@SneakyThrows
	@SuppressWarnings("unchecked")
	private void sendHttpPost(String url, String request, HashMap<String, String> headers) {
		URL http = new URL(url);
						
		connection = (HttpURLConnection) http.openConnection();
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		
		if (headers != null) {
			Set s = headers.entrySet( );
			Iterator it = s.iterator( );
	
			while (it.hasNext( )) {
				// get key
				Map.Entry entry = (Map.Entry)it.next( );
				String key = (String)entry.getKey( );
				connection.setRequestProperty(key, headers.get(key));
			}
		}
		
		// Set from the character count; writeBytes below writes exactly one byte per char, so the
		// two lengths agree.
		connection.setRequestProperty("Content-Length", "" + request.length());
		connection.setDoOutput(true);
		connection.setDoInput(true);
		
		// Opening the output stream starts the request, so every header has to be set above this
		// line.
		DataOutputStream printout = new DataOutputStream (connection.getOutputStream ());
		printout.writeBytes (request);
		printout.flush ();
		printout.close ();
		
		connection.setInstanceFollowRedirects(false);

		if (connection.getHeaderFields() == null) {
			IOException e = new IOException ("CUSTOM ACRA: SMSBorlixHTTPConnector, sendHttpPOST: getHeaderFields() returned null");
			SolnoTraApplication.reportException(e);
			throw e;
		}
		
		// Cookies are read before the body; getHeaderFields above has already completed the
		// response.
		mCookies = connection.getHeaderFields().get("Set-Cookie");
		mResponseCode = connection.getResponseCode();
		mLocationHeader = connection.getHeaderField("Location");
		
		BufferedReader bReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String line = null;
		StringBuffer result = new StringBuffer();
		while ((line = bReader.readLine()) != null) {
			result.append(line);
		}
		bReader.close();

		mPostResult = result.toString();
		// Cleared, so the image field never keeps a value across a POST.
		mImageBinaryResult = null;
		connection.disconnect();
	}
	
	@SneakyThrows
	@SuppressWarnings("unchecked")
	private void sendHttpsPost(String url, String request, HashMap<String, String> headers) {
		initSsl();
		URL https = new URL(url);
						
		connection = (HttpURLConnection) https.openConnection();
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		
		if (headers != null) {
			Set s = headers.entrySet( );
			Iterator it = s.iterator( );
	
			while (it.hasNext( )) {
				// get key
				Map.Entry entry = (Map.Entry)it.next( );
				String key = (String)entry.getKey( );
				connection.setRequestProperty(key, headers.get(key));
			}
		}
		
		connection.setRequestProperty("Content-Length", "" + request.length());
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		
		DataOutputStream printout = new DataOutputStream (connection.getOutputStream ());
		printout.writeBytes (request);
		printout.flush ();
		printout.close ();
		
		connection.setInstanceFollowRedirects(false);
		connection.connect();
		// The status is read before the header check here, while sendHttpPost reads it afterwards;
		// both fields are filled before the body is read.
		mResponseCode = connection.getResponseCode();

		if (connection.getHeaderFields() == null) {
			IOException e = new IOException ("CUSTOM ACRA: SMSBorlixHTTPConnector, sendHttpsPOST: getHeaderFields() returned null");
			SolnoTraApplication.reportException(e);
			throw e;
		}
		
		mCookies = connection.getHeaderFields().get("Set-Cookie");
		mLocationHeader = connection.getHeaderField("Location");
		
		BufferedReader bReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String line = null;
		StringBuffer result = new StringBuffer();
		while ((line = bReader.readLine()) != null) {
			result.append(line);
		}
		bReader.close();

		mPostResult = result.toString();
		mImageBinaryResult = null;
		connection.disconnect();
	}
	
	/**
	 * Builds the header sets in a fixed order; each add's position becomes the index that the
	 * request methods use, so reordering the adds changes which headers each request sends.
	 */
	private void initHeaders() {
		mHeaders = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> hAllHdr = new HashMap<String, String>();
		hAllHdr.put("User-Agent", "Mozilla/5.0");
		hAllHdr.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		hAllHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
		// Index 0: minimal headers for the site root, used by both login paths.
		mHeaders.add(hAllHdr);
		
		HashMap<String, String> hLoginHdr = new HashMap<String, String>();
		hLoginHdr.put("Host", "auth.clix.pt");
		hLoginHdr.put("Connection", "keep-alive");
		hLoginHdr.put("Cache-Control", "max-age=0");
		hLoginHdr.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		hLoginHdr.put("Origin", "http://smsborlix.clix.pt");
		hLoginHdr.put("User-Agent", "Mozilla/5.0");
		hLoginHdr.put("Content-Type", "application/x-www-form-urlencoded");
		hLoginHdr.put("Referer", "http://smsborlix.clix.pt/");
		hLoginHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
			
		// Index 1: credential POST to the auth host, sent as form data.
		mHeaders.add(hLoginHdr);
		
		HashMap<String, String> hLoginSuccessHdr = new HashMap<String, String>();
		hLoginSuccessHdr.put("Host", "smsborlix.clix.pt");
		hLoginSuccessHdr.put("Connection", "keep-alive");
		hLoginSuccessHdr.put("Cache-Control", "max-age=0");
		hLoginSuccessHdr.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		hLoginSuccessHdr.put("User-Agent", "Mozilla/5.0");
		hLoginSuccessHdr.put("Referer", "http://smsborlix.clix.pt/");
		hLoginSuccessHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");		
		
		// Index 2: the page after login. performLogin and loginWithFacebook both put their Cookie
		// here.
		mHeaders.add(hLoginSuccessHdr);
		
		HashMap<String, String> hInitSendHdr = new HashMap<String, String>();
		hInitSendHdr.put("Host", "smsborlix.clix.pt");
		hInitSendHdr.put("Connection", "keep-alive");
		hInitSendHdr.put("Accept", "text/plain, */*; q=0.01");
		hInitSendHdr.put("Origin", "http://smsborlix.clix.pt");
		hInitSendHdr.put("X-Requested-With", "XMLHttpRequest");
		hInitSendHdr.put("User-Agent", "Mozilla/5.0");
		hInitSendHdr.put("Content-Type", "application/x-www-form-urlencoded");
		hInitSendHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
			
		// Index 3: the send-init POST, marked as an XMLHttpRequest.
		mHeaders.add(hInitSendHdr);
		
		HashMap<String, String> hSmsSendHdr = new HashMap<String, String>();
		hSmsSendHdr.put("Host", "smsborlix.clix.pt");
		hSmsSendHdr.put("Connection", "keep-alive");
		hSmsSendHdr.put("Cache-Control", "max-age=0");
		hSmsSendHdr.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		hSmsSendHdr.put("Origin", "http://smsborlix.clix.pt");
		hSmsSendHdr.put("User-Agent", "Mozilla/5.0");
		hSmsSendHdr.put("Content-Type", "application/x-www-form-urlencoded");
		hSmsSendHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
			
		// Index 4: the real SMS submit; sendSms adds Cookie and Referer.
		mHeaders.add(hSmsSendHdr);
		
		HashMap<String, String> hRegisterPageHdr = new HashMap<String, String>();
		hRegisterPageHdr.put("Host", "smsborlix.clix.pt");
		hRegisterPageHdr.put("Connection", "keep-alive");
		hRegisterPageHdr.put("Cache-Control", "max-age=0");
		hRegisterPageHdr.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		hRegisterPageHdr.put("User-Agent", "Mozilla/5.0");
		hRegisterPageHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
			
		// Index 5: the phone-registration page GET.
		mHeaders.add(hRegisterPageHdr);
		
		HashMap<String, String> hCaptchaArHdr = new HashMap<String, String>();
		hCaptchaArHdr.put("Host", "captcha.services.clix.pt");
		hCaptchaArHdr.put("Connection", "keep-alive");
		hCaptchaArHdr.put("Cache-Control", "max-age=0");
		hCaptchaArHdr.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		hCaptchaArHdr.put("User-Agent", "Mozilla/5.0");
		hCaptchaArHdr.put("Referer", "http://smsborlix.clix.pt/register/index.html");
		hCaptchaArHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
				
		// Index 6: captcha image GET, used for both registration and phone validation.
		mHeaders.add(hCaptchaArHdr);
		
		HashMap<String, String> hRegisterPhoneHdr = new HashMap<String, String>();
		hRegisterPhoneHdr.put("Host", "smsborlix.clix.pt");
		hRegisterPhoneHdr.put("Connection", "keep-alive");
		hRegisterPhoneHdr.put("Accept", "text/plain, */*; q=0.01");
		hRegisterPhoneHdr.put("Origin", "http://smsborlix.clix.pt");
		hRegisterPhoneHdr.put("User-Agent", "Mozilla/5.0");
		hRegisterPhoneHdr.put("Content-Type", "application/x-www-form-urlencoded");
		hRegisterPhoneHdr.put("Referer", "http://smsborlix.clix.pt/register/index.html");
		hRegisterPhoneHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
		
		// Index 7: phone validation form POST.
		mHeaders.add(hRegisterPhoneHdr);
		
		HashMap<String, String> hRequestValidationCodeHdr = new HashMap<String, String>();
		hRequestValidationCodeHdr.put("Host", "smsborlix.clix.pt");
		hRequestValidationCodeHdr.put("Connection", "keep-alive");
		hRequestValidationCodeHdr.put("Cache-Control", "max-age=0");
		hRequestValidationCodeHdr.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		hRequestValidationCodeHdr.put("User-Agent", "Mozilla/5.0");
		hRequestValidationCodeHdr.put("Referer", "http://smsborlix.clix.pt/");
		hRequestValidationCodeHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
		
		// Index 8: GET of the page where the received code is entered.
		mHeaders.add(hRequestValidationCodeHdr);
		
		HashMap<String, String> hSubmitAndValidateCodeHdr = new HashMap<String, String>();
		hSubmitAndValidateCodeHdr.put("Host", "smsborlix.clix.pt");
		hSubmitAndValidateCodeHdr.put("Connection", "keep-alive");
		hSubmitAndValidateCodeHdr.put("Accept", "text/plain, */*; q=0.01");
		hSubmitAndValidateCodeHdr.put("Origin", "http://smsborlix.clix.pt");
		hSubmitAndValidateCodeHdr.put("User-Agent", "Mozilla/5.0");
		hSubmitAndValidateCodeHdr.put("Content-Type", "application/x-www-form-urlencoded");
		hSubmitAndValidateCodeHdr.put("Referer", "http://smsborlix.clix.pt/register/index.html?no_top=1&extra_class=1");
		hSubmitAndValidateCodeHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
		
		// Index 9: code submit POST.
		mHeaders.add(hSubmitAndValidateCodeHdr);
		
		HashMap<String, String> hLogoffHdr = new HashMap<String, String>();
		hLogoffHdr.put("Host", "smsborlix.clix.pt");
		hLogoffHdr.put("User-Agent", "Mozilla/5.0");
		hLogoffHdr.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		hLogoffHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
		hLogoffHdr.put("Connection", "keep-alive");
		
		// Index 10: logout GET.
		mHeaders.add(hLogoffHdr);
		
		HashMap<String, String> hFacebookPageHdr = new HashMap<String, String>();
		hFacebookPageHdr.put("Host", "smsborlix.clix.pt");
		hFacebookPageHdr.put("User-Agent", "Mozilla/5.0");
		hFacebookPageHdr.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		hFacebookPageHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
		hFacebookPageHdr.put("Connection", "keep-alive");
		
		// Index 11: GET of the token login page.
		mHeaders.add(hFacebookPageHdr);
		
		HashMap<String, String> hFacebookLoginHdr = new HashMap<String, String>();
		hFacebookLoginHdr.put("Host", "smsborlix.clix.pt");
		hFacebookLoginHdr.put("User-Agent", "Mozilla/5.0");
		hFacebookLoginHdr.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		hFacebookLoginHdr.put("Accept-Language", "en-US,en;q=0.8,pt-PT;q=0.6,pt;q=0.4");
		hFacebookLoginHdr.put("Connection", "keep-alive");
		hFacebookLoginHdr.put("Referer", "http://smsborlix.clix.pt/fblogin/?");
		
		hFacebookLoginHdr.put("Content-Type", "application/x-www-form-urlencoded");
		// Index 12: token POST. This is the last add, so it takes the highest index used by
		// loginWithFacebook.
		mHeaders.add(hFacebookLoginHdr);
	}
	
	/**
	 * Matches a pattern and returns the first group matched.
	 * 
	 * @param regex The regular expression to match.
	 * @param input The string to do the pattern matching.
	 * @return The value of the first group matched, or throws an exception if nothing was matched.
	 */
	private String matchGroup(String regex, String input, boolean report) throws PageException {
		Pattern p;
		Matcher m;
		String result;
		
		p = Pattern.compile(regex);
		m = p.matcher(input);
		
		if (m.find()) {
			result = m.group(1);
		} else {
			throw new PageException(this, input, report);
		}
		return result;
	}
	
	/*
	 * Matches a pattern, throwing a PageException if nothing was matched.
	 */
	private String matchRequiredGroup(String regex, String input) throws PageException {
		// Same as matchGroup with report set to true; used where a missing value means the page is
		// not the one expected.
		return matchGroup(regex, input, true);
	}
	
	private String buildCredentialKey(String user, String pass) {
		// For example, user "ana" and pass "pw1" give "ana€pw1", which is compared against the
		// stored session id.
		return user + "€" + pass;
	}
	
	/**
	 * Returns count characters, each drawn uniformly from 36 symbols; count 6 gives a string such
	 * as "k3x9ab". A new SecureRandom is created on each call.
	 */
	private String randomAlphanumeric (int count) {
		StringBuffer buffer = new StringBuffer();
		String string = "abcdefghijklmnopqrstuvwxyz1234567890";
		SecureRandom random = new SecureRandom();
		
		int len = string.length();
	 
		for (int i = 0; i < count; i++) {
			buffer.append(string.charAt(random.nextInt(len)));
		}
	 
		return buffer.toString();
	}
}
