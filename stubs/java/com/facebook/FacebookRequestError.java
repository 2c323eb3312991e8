/* Stand-in for the Facebook SDK's request error (an AAR), under the shortened names called. */
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /** getErrorCode */
    public int b() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "{HttpStatus or code: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
