/* Stand-in for the LINE SDK's response codes (an AAR). */
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    AUTHENTICATION_AGENT_ERROR,
    SERVER_ERROR,
    INTERNAL_ERROR
}
