package com.cynovik.sdk.core.exception;

/**
 * A redeem or invitation code the server does not accept.
 */
public class InvalidInvitationCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidInvitationCodeException(String code) {
        super("invalid invitation code: " + code);
    }
}
