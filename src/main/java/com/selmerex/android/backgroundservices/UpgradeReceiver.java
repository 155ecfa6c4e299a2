package com.selmerex.android.backgroundservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for app upgrade broadcasts; currently does nothing.
 */
public class UpgradeReceiver extends BroadcastReceiver {

    /**
     * Receiving the upgrade broadcast performs no work; the method returns immediately.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
