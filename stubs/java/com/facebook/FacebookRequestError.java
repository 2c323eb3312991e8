/* Stand-in for the Facebook SDK's request error (an AAR). */
package com.facebook;

public final class FacebookRequestError {
    /**
     * One code here; the real SDK keeps HTTP status and error code apart.
     */
    private final int errorCode;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "{HttpStatus or code: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
