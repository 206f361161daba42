/*
 * Lists the four account actions as named constants, with no data attached.
 */
package pt.solnotra.solnotra.account;

public enum AccountAction
{
	CREATE_CLIX_ACCOUNT,
	REQUEST_SMS_CODE,
	SUBMIT_SMS_CODE,
	SCHEDULE_EMAIL_LOGIN_INFO
}
