// Stand-in for Fabric's entry point (used to set up the Twitter Kit); the real library is not
// served by any registry here. Twitter sign-in is a sign-in service and is not rebuilt, so there is
// nothing to set up: with() only hands back an object and keeps nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
