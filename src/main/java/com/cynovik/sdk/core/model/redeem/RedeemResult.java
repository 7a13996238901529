package com.cynovik.sdk.core.model.redeem;

/**
 * Result of a redeemed code.
 */
public abstract class RedeemResult {

    /** The code as the user entered it. */
    public final String code;

    public RedeemResult(String code) {
        this.code = code;
    }
}
