/*
 * Pairs a billing response code with a readable message. isSuccess tests the code against
 * RESPONSE_OK, and toString joins both into one log line.
 */
package com.elrelin.coloradaptinglivewallpaper.database.billing;

/**
 * Outcome of a billing step: a store response code (0 = OK) or one of the helper's own negative
 * codes in BillingHelper, with a message.
 */
public class BillingResult {
    public final int responseCode;
    public final String message;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    /**
     * Only code 0 succeeds; store codes such as 3 and every negative helper code count as failure.
     */
    public boolean isSuccess() {
        return responseCode == BillingHelper.RESPONSE_OK;
    }

    @Override
    public String toString() {
        // Example: code 3 with "Setup failed." prints "BillingResult: Setup failed. (response:
        // 3)".
        return "BillingResult: " + message + " (response: " + responseCode + ")";
    }
}
