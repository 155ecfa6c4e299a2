// Stand-in for the Twitter Kit's TwitterAuthConfig; the real kit is not served by any registry here.
// Twitter sign-in is a sign-in service and is not rebuilt: only the members this app calls exist.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }
}
