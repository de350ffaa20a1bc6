package com.pelnotra.jumjum.util;

/** Outcome of an in-app billing step: a Play billing response code (0 is OK) or one of IabHelper's own (negative). */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        // Only 0 is success; every Play error and every helper code counts as failure.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // E.g. "IabResult: User cancelled. (response -1005)".
        return "IabResult: " + message + " (response " + response + ")";
    }
}
