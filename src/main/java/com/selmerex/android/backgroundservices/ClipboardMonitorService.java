package com.selmerex.android.backgroundservices;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;

import com.selmerex.android.SelmeRexConstant;
import com.selmerex.android.asynctaskclasses.CreateClipboard;
import com.selmerex.android.manager.SessionManager;

/**
 * Watches the system clipboard. While signed in with auto-send on, text copied on the phone is
 * sent as a new clip. The main screen starts it; sign-out stops it.
 */
public class ClipboardMonitorService extends Service {

    private ClipboardManager clipboardManager;

    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            try {
                SessionManager sessionManager = new SessionManager(ClipboardMonitorService.this);
                if (!sessionManager.isLoggedIn() || !sessionManager.getAutoSend())
                    return;

                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData == null || clipData.getItemCount() == 0)
                    return;

                // Text the app itself put there (ClipActions.copyItem) carries this label and is
                // already a clip.
                ClipDescription description = clipData.getDescription();
                if (description != null && description.getLabel() != null
                        && SelmeRexConstant.clipDataDescriptionLabel.equals(description.getLabel().toString()))
                    return;

                CharSequence text = clipData.getItemAt(0).getText();
                if (text == null || text.toString().trim().length() == 0)
                    return;

                new CreateClipboard(getApplicationContext()).execute(text.toString());
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: the system restarts the monitor if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (clipboardManager != null)
            clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
