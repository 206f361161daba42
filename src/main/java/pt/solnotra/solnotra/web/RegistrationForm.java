/*
 * isComplete is true only once both fields have been given non-null values; nothing here assigns
 * them.
 */
package pt.solnotra.solnotra.web;

/*
 * The registration form's cookie and captcha id.
 */
class RegistrationForm {
	String cookie;
	String captchaId;
	
	boolean isComplete() {
		return cookie != null && captchaId != null;
	}
}
