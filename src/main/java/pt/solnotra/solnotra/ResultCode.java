/*
 * Names the outcomes of one send attempt, carried in the response broadcast's result code extra.
 */
package pt.solnotra.solnotra;

/**
 * Result codes broadcast by SendMessageIntentService.
 */
public enum ResultCode {
    INVALID_PHONE_NUMBER,
    INVALID_MESSAGE,
    NO_SMS_AVAILABLE,
    EMPTY_LOGIN,
    NETWORK_UNAVAILABLE,
    LOGIN_ERROR,
    GENERAL_ERROR,
    INVALID_FACEBOOK_TOKEN,
    SUCCESSFUL,
    /**
     * Sent as a warning only; the send still goes on after it.
     */
    APP_UPDATE_AVAILABLE,
    APP_NEEDS_UPDATE,
    APP_NOT_SUPPORTED
}
