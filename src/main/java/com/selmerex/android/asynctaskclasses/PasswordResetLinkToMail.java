/*
 * Sends a password reset request for one email address and passes the raw response to a listener.
 * A non-cancelable dialog is shown first. The background step posts {"user":{"email":...}} to
 * users/password with the current session token. onPostExecute closes the dialog and forwards the
 * response text unchanged. Any failure while building or sending the request turns into an empty
 * string, which goes to the string callback, not the exception callback. The caller has to read
 * success or failure from the response text.
 */
package com.selmerex.android.asynctaskclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.selmerex.android.R;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.ApiParams;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class PasswordResetLinkToMail extends AsyncTask<String, String, String> {

    private Activity activity;
    /**
     * Holds the address given to the constructor. It is sent as the only field of the user object.
     */
    private String strUserMail = "";
    private ProgressDialog pDialog;

    public interface IResultPasswordResetLinkToMail {
        void processFinish(Exception ex);

        void processFinish(String pContent);
    }

    public IResultPasswordResetLinkToMail resultPasswordResetLinkToMail = null;

    public PasswordResetLinkToMail(Activity _activity, String _strUserMail) {
        activity = _activity;
        strUserMail = _strUserMail;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(activity, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        pDialog.setMessage(activity.getApplicationContext().getString(R.string.tstPasswordResetLinkIsSending));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected String doInBackground(String... args) {
        String content = "";
        try {
            SessionManager sessionManager = new SessionManager(activity);
            JSONObject object = new JSONObject();
            JSONObject obj_user = new JSONObject();
            obj_user.put("email", strUserMail);
            object.put("user", obj_user);
            Log.e("object", object.toString());
            StringEntity se = new StringEntity(object.toString());
            UserFunctions userFunction = new UserFunctions();
            content = userFunction.postToUrl(ApiParams.getUrl() + "users/password", sessionManager.getToken(), se);
        } catch (Exception ex) {
            // This empty string goes to the string callback, so a network failure and an empty
            // server reply look alike to the listener.
            content = "";
        }

        return content;
    }

    @Override
    protected void onPostExecute(String content) {
        try {
            // The exception callback only runs if closing the dialog or the string callback itself
            // throws.
            pDialog.dismiss();
            if (resultPasswordResetLinkToMail != null) resultPasswordResetLinkToMail.processFinish(content);
        } catch (Exception ex) {
            if (resultPasswordResetLinkToMail != null) resultPasswordResetLinkToMail.processFinish(ex);
        }
    }
}
