/*
 * Deletes one device on the server at devices/<device id> with the session token, showing a
 * non-cancelable progress dialog meanwhile. The boolean outcome, or an exception raised in
 * onPostExecute, goes to resultDeleteDevice if it is set.
 */
package com.selmerex.android.asynctaskclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.selmerex.android.R;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.db.DeviceItem;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.ApiParams;

public class DeleteDevice extends AsyncTask<String, String, Boolean> {
    private String id = null;
    private Activity activity = null;
    private ProgressDialog pDialog = null;
    private DatabaseHandler databaseHandler = null;
    private SessionManager sessionManager = null;
    private DeviceItem deviceItem = null;

    /**
     * Set this before execute; when it is null, the outcome is dropped.
     */
    public IResultDeleteDevice resultDeleteDevice = null;

    public DeleteDevice(Activity _activity, DeviceItem _deviceItem) {
        super();
        activity = _activity;
        deviceItem = _deviceItem;
        databaseHandler = new DatabaseHandler(_activity.getApplicationContext());
        sessionManager = new SessionManager(_activity.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(activity);
        pDialog.setMessage(activity.getApplicationContext().getString(R.string.strDeleteSelectedItem));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        try {
            String autoKey = sessionManager.getToken();

            UserFunctions userFunction = new UserFunctions();
            // Returns deleteFromUrl's outcome directly; this task removes nothing from the local
            // database.
            return userFunction.deleteFromUrl(ApiParams.getUrl() + "devices/" + deviceItem.get_deviceId(), autoKey, activity.getApplicationContext());
        } catch (Exception e) {
            // Any exception here comes back as false rather than through processFinish(Exception).
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean content) {
        try {
            // The dialog is closed before the callback runs.
            pDialog.dismiss();

            if(resultDeleteDevice != null)
                resultDeleteDevice.processFinish(content);
        } catch (Exception ex) {
            // Only a failure in dismissing the dialog or in the callback itself lands here.
            if(resultDeleteDevice != null)
                resultDeleteDevice.processFinish(ex);
        }
    }

    public interface IResultDeleteDevice {
        void processFinish(Boolean content);

        void processFinish(Exception ex);
    }
}
