/*
 * Tells the service that this device is logging out, using the token passed as the first
 * parameter. The request has an empty body and goes to device/logout. No dialog is shown. Any
 * failure, including a missing parameter, becomes an empty response, and onPostExecute ignores the
 * result, so the caller gets no report of success or failure.
 */
package com.selmerex.android.asynctaskclasses;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.ApiParams;

import org.apache.http.entity.StringEntity;

public class SignOutUser extends AsyncTask<String, String, String> {
    private Context context;
    private ProgressDialog pDialog;

    public SignOutUser(Context _context){
        context = _context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String content = "";
        try{
        // params[0] must be supplied. Without it the index exception is caught and the request is
        // skipped.
        String strToken = params[0];
        new SessionManager(context);
        UserFunctions userFunction = new UserFunctions();
        content = userFunction.postToUrl(ApiParams.getUrl() + "device/logout", strToken, new StringEntity(""));
        }
        catch(Exception ex){
            content = "";
        }
        return content;
    }

    @Override
    protected void onPostExecute(String content) {
    }
}
