/*
 * Downloads the user's device list, stores it in the local devices table and hands it to a
 * listener. A progress dialog is shown first, and any failure while creating it is ignored. The
 * authenticated request runs in the background, and a failure there becomes an empty string.
 * onPostExecute turns the JSON array into DeviceItem objects and writes each one to the database.
 * It then closes the dialog and passes either the list, or null when there was no data, to the
 * listener. Parse or storage errors go to the exception callback.
 */
package com.selmerex.android.asynctaskclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selmerex.android.R;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.db.DeviceItem;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.ApiParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDevicesListFromService extends AsyncTask<String, String, String> {

    private Activity activity;
    private ProgressDialog pDialog;
    private SessionManager sessionManager;

    public interface IResultGetDevicesList {
        void processFinish(Exception ex);

        void processFinish(ArrayList<DeviceItem> ClipDevices);
    }

    public IResultGetDevicesList resultGetDevicesList = null;

    public GetDevicesListFromService(Activity _activity) {
        activity = _activity;
    }

    @Override
    protected void onPreExecute() {
        try {
            super.onPreExecute();
            pDialog = new ProgressDialog(activity);
            pDialog.setMessage(activity.getApplicationContext().getString(R.string.strPhoneClipListProgress));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        } catch (Exception ex) {
        }
    }

    @Override
    protected String doInBackground(String... args) {
        String content = "";
        try {
            sessionManager = new SessionManager(activity.getApplicationContext());
            UserFunctions userFunction = new UserFunctions();
            content = userFunction.getDevicesFromUrl(ApiParams.getUrl() + "devices", sessionManager.getToken(), activity);
        } catch (Exception ex) {
            content = "";
        }
        return content;
    }

    @Override
    protected void onPostExecute(String content) {
        try {
            ArrayList<DeviceItem> lstDeviceItems = null;
            if (content == null || content.equals("")) {
                // No data: report the problem and hand a null list to the listener
                Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.tstConnectionProblem), Toast.LENGTH_LONG).show();
            } else {
                lstDeviceItems = new ArrayList<DeviceItem>();
                JSONArray jsonArray = new JSONArray(content);
                DatabaseHandler databaseHandler = new DatabaseHandler(activity);
                // The stored table is reset only when at least one device came back. An empty
                // array keeps the old rows, while the listener still gets an empty list.
                if (jsonArray.length() > 0) {
                    databaseHandler.resetDevicesListTable();
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String device_id = jsonObject.getString("id");
                    String device_name = jsonObject.getString("name");
                    String device_os = jsonObject.getString("os");
                    String device_kind = jsonObject.getString("kind");
                    // org.json returns the text "null" for a JSON null. In that case a display
                    // name is built from os and id: os "android" with id "42" gives "android 42".
                    // The first DeviceItem argument is a 1-based position taken from the array
                    // order.
                    DeviceItem deviceItem = new DeviceItem(i + 1, device_id, (device_name.equals("null")) ? device_os + " " + device_id : device_name, device_os, device_kind);
                    databaseHandler.StoreDevicesList(device_id, (device_name.equals("null")) ? device_os + " " + device_id : device_name, device_os, device_kind);
                    lstDeviceItems.add(deviceItem);
                }
            }
            // Both branches reach this point, so after a toast the listener gets a null list
            // rather than an exception.
            if (pDialog.isShowing()) pDialog.dismiss();
            if (resultGetDevicesList != null) resultGetDevicesList.processFinish(lstDeviceItems);
        } catch (Exception ex) {
            if (pDialog.isShowing()) pDialog.dismiss();
            if (resultGetDevicesList != null) resultGetDevicesList.processFinish(ex);
        }
    }

    /**
     * Inner non-static exception class carrying an integer code next to its message. Creating one
     * needs an enclosing task instance.
     */
    public class GetDeviceListException extends Exception {
        private int ExceptionNumber;
        private String ExceptionMessage;

        public GetDeviceListException(int _ExceptionNumber, String _ExceptionMessage) {
            super(_ExceptionMessage);
            this.ExceptionNumber = _ExceptionNumber;
            this.ExceptionMessage = _ExceptionMessage;
        }
    }
}
