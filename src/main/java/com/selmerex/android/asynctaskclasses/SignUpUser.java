package com.selmerex.android.asynctaskclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.selmerex.android.SelmeRexConstant;
import com.selmerex.android.R;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.utils.ApiParams;
import com.selmerex.android.utils.StaticMethods;
import com.google.android.gms.iid.InstanceID;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates an account with full name, email and password and registers this device in the same
 * request. The raw response goes to the listener, or null when no response arrived.
 */
public class SignUpUser extends AsyncTask<String, String, String> {
    public interface IResultSignUpUser {
        void processFinish(String content);

        void processFinish(Exception ex);
    }

    private Activity activity;
    private String strFullName = "";
    private String strUserMail = "";
    private String strUserPassword = "";
    private ProgressDialog pDialog;
    public IResultSignUpUser resultSignUp = null;

    public SignUpUser(String _fullName, String _email, String _password, Activity _activity) {
        strFullName = _fullName;
        strUserMail = _email;
        strUserPassword = _password;
        activity = _activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(activity, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        pDialog.setMessage(activity.getApplicationContext().getString(R.string.strSignUpProgress));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected String doInBackground(String... args) {
        String content = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(activity);
            // The GCM registration token is sent as the device's reg_id.
            String token = instanceID.getToken(SelmeRexConstant.ApplicationId, "GCM", null);
            JSONObject object = new JSONObject();
            JSONObject obj_user = new JSONObject();
            obj_user.put("full_name", strFullName);
            obj_user.put("email", strUserMail);
            obj_user.put("password", strUserPassword);
            // devices_attributes is an array holding this one device.
            JSONArray devArry = new JSONArray();
            JSONObject obj_device = new JSONObject();
            obj_device.put("name", StaticMethods.getDeviceName());
            obj_device.put("os", "android");
            obj_device.put("kind", "mobile");
            obj_device.put("reg_id", token);
            obj_device.put("identification", StaticMethods.getIMEICode(activity));
            devArry.put(obj_device);
            obj_user.put("devices_attributes", devArry);
            object.put("user", obj_user);
            StringEntity se = new StringEntity(object.toString(), "UTF-8");
            UserFunctions userFunction = new UserFunctions();
            // Sign-up has no key yet, so no Authorization header is sent.
            content = userFunction.postForSignUp(ApiParams.getUrl() + "users", "", se);
        } catch (Exception ex) {
            content = null;
        }
        // The parser gives "" when the request failed; the listener expects null for that.
        if (content != null && content.trim().length() == 0)
            content = null;
        return content;
    }

    @Override
    protected void onPostExecute(String content) {
        try {
            pDialog.dismiss();
            if (resultSignUp != null) resultSignUp.processFinish(content);
        } catch (Exception ex) {
            if (resultSignUp != null) resultSignUp.processFinish(ex);
        }
    }
}
