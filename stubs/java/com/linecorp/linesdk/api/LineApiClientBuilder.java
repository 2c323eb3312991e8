/* Stand-in for the LINE SDK's API client builder (an AAR): a client of one channel. */
package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.auth.LineLoginApi;

public class LineApiClientBuilder {
    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        this.channelId = channelId;
    }

    public LineApiClient build() {
        return () -> LineLoginApi.clearToken(channelId);
    }
}
