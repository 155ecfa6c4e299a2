package com.selmerex.android.backgroundservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the cancel action of the download notification and stops the running download.
 */
public class CancelDownloadingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GcmIntentService.CancelDownlaodingProcess(context);
    }
}
