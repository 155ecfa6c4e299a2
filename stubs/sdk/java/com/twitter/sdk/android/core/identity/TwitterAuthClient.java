// Stand-in for the Twitter Kit's TwitterAuthClient; the real kit is not served by any registry here.
// Twitter sign-in is a sign-in service and is not rebuilt: only the members this app calls exist.
// No sign-in is ever started, so there is never a result to deliver.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;

public class TwitterAuthClient {
    public TwitterAuthClient() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing was started, so nothing is waiting for this result.
    }
}
