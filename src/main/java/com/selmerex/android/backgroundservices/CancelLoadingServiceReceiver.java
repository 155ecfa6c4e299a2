package com.selmerex.android.backgroundservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the upload notification's actions. The int extra "action" is 0 to cancel the upload
 * and 1 to hide it; any other value does nothing.
 */
public class CancelLoadingServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int action = intent.getIntExtra("action", -1);
        if (action == 0) {
            LoadingService.cancelUploadingProcess();
        } else if (action == 1) {
            LoadingService.hideUploadingProcess();
        }
    }
}
