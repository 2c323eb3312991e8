/* Stand-in for the Facebook SDK's Graph response (an AAR): its error, if any, and what it names. */
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError error;
    private final String path;

    public GraphResponse(FacebookRequestError error, String path) {
        this.error = error;
        this.path = path;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /** Where the request went (an upload: where the media is kept). */
    public String getPath() {
        return path;
    }
}
