package com.cynovik.sdk.core.exception;

/**
 * The server answered with a status other than 2xx (or a JSON status standing for one).
 */
public class InvalidResponseCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mCode;

    public InvalidResponseCodeException(int code) {
        super("invalid response code: " + code);
        mCode = code;
    }

    public int code() {
        return mCode;
    }
}
