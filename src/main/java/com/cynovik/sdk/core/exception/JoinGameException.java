package com.cynovik.sdk.core.exception;

import com.cynovik.plist.util.PListDict;

/**
 * Joining a game ended in a status that is neither a wait nor a rejoin. Carries the whole server
 * response.
 */
public class JoinGameException extends Exception {
    private static final long serialVersionUID = 1L;

    private final PListDict mResponse;
    private final String mStatus;

    public JoinGameException(PListDict response, String status) {
        super("join game failed: " + status);
        mResponse = response;
        mStatus = status;
    }

    public PListDict getResponse() {
        return mResponse;
    }

    public String getStatus() {
        return mStatus;
    }
}
