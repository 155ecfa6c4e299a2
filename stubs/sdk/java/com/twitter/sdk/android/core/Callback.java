// Stand-in for the Twitter Kit's Callback; the real kit is not served by any registry here.
// Twitter sign-in is a sign-in service and is not rebuilt: only the members this app calls exist.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
