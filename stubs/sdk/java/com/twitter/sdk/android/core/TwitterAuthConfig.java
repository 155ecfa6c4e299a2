// Stand-in for the Twitter Kit's TwitterAuthConfig; the real kit is not served by any registry here.
// Twitter sign-in is a sign-in service and is not rebuilt: only the members this app calls exist.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
