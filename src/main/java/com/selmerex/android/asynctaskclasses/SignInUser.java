/*
 * Signs a user in by registering this device with the service, using HTTP basic credentials. The
 * background step takes the email from args[0] and the password from args[1]. It fetches a GCM
 * registration token and posts a device JSON object to devices. That object holds name, os, kind,
 * the token and the IMEI-based identification. Failures there are reported to Rollbar and leave
 * the response empty. onPostExecute closes the dialog and passes the task itself plus the response
 * text to the listener, so an empty string also arrives through that callback.
 */
package com.selmerex.android.asynctaskclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Base64;

import com.selmerex.android.SelmeRexConstant;
import com.selmerex.android.R;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.utils.ApiParams;
import com.selmerex.android.utils.StaticMethods;
import com.google.android.gms.iid.InstanceID;
import com.rollbar.android.Rollbar;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class SignInUser extends AsyncTask<String, String, String> {
    public interface IResultSignInUser {
        void processFinish(Exception ex);

        void processFinish(SignInUser signInUser, String pContent);

        /**
         * SignInUserSocialLogin reuses this listener type, so one listener can tell which kind of
         * task finished from the overload that runs.
         */
        void processFinish(SignInUserSocialLogin signInSocialUser, String pContent);
    }

    private Activity activity;
    private String strUserMail = "";
    private String strUserPassword = "";
    private ProgressDialog pDialog;
    public IResultSignInUser resultSignIn = null;

    public SignInUser(Activity _activity) {
        activity = _activity;
    }

    public void setSignInResult(IResultSignInUser _SignInResult) {
        resultSignIn = _SignInResult;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(activity, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        pDialog.setMessage(activity.getApplicationContext().getString(R.string.strSignInProgress));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected String doInBackground(String... args) {
        String content = "";
        try {
            InstanceID instanceID = InstanceID.getInstance(activity);
            // InstanceID.getToken blocks on a network call, which is why it runs here and not on
            // the UI thread.
            String token = instanceID.getToken(SelmeRexConstant.ApplicationId, "GCM", null);
            strUserMail = args[0];
            strUserPassword = args[1];
            JSONObject object = new JSONObject();
            JSONObject obj_device = new JSONObject();
            obj_device.put("name", StaticMethods.getDeviceName());
            obj_device.put("os", "android");
            obj_device.put("kind", "mobile");
            obj_device.put("reg_id", token);
            obj_device.put("identification", StaticMethods.getIMEICode(activity));
            object.put("device", obj_device);
            StringEntity se = new StringEntity(object.toString());
            UserFunctions userFunction = new UserFunctions();
            content = userFunction.postForLogin(ApiParams.getUrl() + "devices", Base64.encodeToString((strUserMail + ":" + strUserPassword).getBytes(), Base64.NO_WRAP), se);
        } catch (Exception ex) {
            // The exception is only reported to Rollbar; content stays "" and the task goes on to
            // onPostExecute.
            Rollbar.reportException(ex, "selmerex", "selmerex");
        }

        return content;
    }

    @Override
    protected void onPostExecute(String content) {
        try {
            pDialog.dismiss();
            // The listener gets this task and the raw response, including the empty string left by
            // a background failure.
            if (resultSignIn != null) resultSignIn.processFinish(this, content);
        } catch (Exception ex) {
            Rollbar.reportException(ex, "selmerex", "selmerex");
            if (resultSignIn != null) resultSignIn.processFinish(ex);
        }
    }
}
