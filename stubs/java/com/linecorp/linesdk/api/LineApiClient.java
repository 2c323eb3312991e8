/* Stand-in for the LINE SDK's API client (an AAR): the call the plug-ins make. */
package com.linecorp.linesdk.api;

public interface LineApiClient {
    /** Revokes the channel's token; blocks. */
    void logout();
}
