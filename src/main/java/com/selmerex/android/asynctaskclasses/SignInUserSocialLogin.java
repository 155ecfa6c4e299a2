/*
 * Signs a user in through Facebook, Google or Twitter, registering this device with the service at
 * the same time. Each constructor stores the data for one provider. The background step picks
 * provider id, token, email and name based on socialLoginType, adds a GCM registration token and
 * the device details, and posts everything to users/social without a session token. A background
 * exception is kept in a field. onPostExecute rethrows it after closing the dialog, so failures
 * reach the listener's exception callback. Success goes to the shared listener's social overload.
 */
package com.selmerex.android.asynctaskclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.selmerex.android.SelmeRexConstant;
import com.selmerex.android.R;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.utils.ApiParams;
import com.selmerex.android.utils.StaticMethods;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.iid.InstanceID;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterSession;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SignInUserSocialLogin extends AsyncTask<String, String, String> {
    private Activity activity;
    private ProgressDialog pDialog;

    /**
     * With NONE, no branch matches, so the request is sent with empty provider, id, token, email
     * and name strings.
     */
    public enum SocialLoginType {NONE, Facebook, Google, Twitter}

    public SocialLoginType socialLoginType;
    private GoogleSignInResult gsResult;
    private Result<TwitterSession> twtResult;
    private String fbToken;
    private String fbSocialId;
    private String fBEmail;
    private String fbFullName;
    /**
     * Written on the background thread and read in onPostExecute. It decides which callback the
     * listener gets.
     */
    private Exception error = null;

    public SignInUserSocialLogin(Activity _activity, SocialLoginType _socialLoginType) {
        activity = _activity;
        socialLoginType = _socialLoginType;
    }

    public SignInUserSocialLogin(Activity _activity, SocialLoginType _socialLoginType, GoogleSignInResult _gsResult) {
        activity = _activity;
        socialLoginType = _socialLoginType;
        gsResult = _gsResult;
    }

    public SignInUserSocialLogin(Activity _activity, SocialLoginType _socialLoginType, Result<TwitterSession> _twtResult) {
        activity = _activity;
        socialLoginType = _socialLoginType;
        twtResult = _twtResult;
    }

    public SignInUserSocialLogin(Activity _activity, SocialLoginType _socialLoginType, String _fbSocialId, String _fbToken, String _fBEmail, String _fbFullName) {
        activity = _activity;
        socialLoginType = _socialLoginType;
        fbToken = _fbToken;
        fbSocialId = _fbSocialId;
        fBEmail = _fBEmail;
        fbFullName = _fbFullName;
    }

    public SignInUser.IResultSignInUser resultSignIn = null;

    public void setSignInResult(SignInUser.IResultSignInUser _SignInResult) {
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
    protected String doInBackground(String... params) {
        String content = "";
        String strProvider = "", strSocial_id = "", strToken = "", strUserMail = "", strName = "";
        JSONObject object = new JSONObject();
        try {
            if (socialLoginType == SocialLoginType.Facebook) {
                strProvider = "facebook";
                strSocial_id = fbSocialId;
                strToken = fbToken;
                strUserMail = fBEmail;
                strName = fbFullName;
            } else if (socialLoginType == SocialLoginType.Twitter) {
                strProvider = "twitter";
                // Twitter supplies no email, so an empty string is sent in its place.
                strSocial_id = String.valueOf(twtResult.data.getUserId());
                strToken = twtResult.data.getAuthToken().token;
                strUserMail = "";
                strName = twtResult.data.getUserName();
            } else if (socialLoginType == SocialLoginType.Google) {
                strProvider = "google";
                strSocial_id = gsResult.getSignInAccount().getId();
                // GoogleAuthUtil.getToken blocks, and it must run off the UI thread. It returns an
                // OAuth2 access token for the profile and email scopes of the signed-in account.
                strToken = GoogleAuthUtil.getToken(activity,gsResult.getSignInAccount().getEmail(),"oauth2:profile email");
                strUserMail = gsResult.getSignInAccount().getEmail();
                strName = gsResult.getSignInAccount().getDisplayName();
            }
            InstanceID instanceID = InstanceID.getInstance(activity);
            String token = instanceID.getToken(SelmeRexConstant.ApplicationId, "GCM", null);
            JSONObject obj_user = new JSONObject();
            obj_user.put("provider", strProvider);
            obj_user.put("social_id", strSocial_id);
            obj_user.put("token", strToken);
            obj_user.put("email", strUserMail);
            obj_user.put("full_name", strName);
            // The device goes inside a one-element array under devices_attributes in the user
            // object. SignInUser instead posts it as a top-level device object.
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
            StringEntity se = new StringEntity(object.toString());
            UserFunctions userFunction = new UserFunctions();
            // An empty string goes where the token would be, because this request is not tied to
            // an existing session.
            content = userFunction.postForSignUp(ApiParams.getUrl() + "users/social", "", se);
        } catch (Exception ex) {
            // Any failure, including data missing for the chosen provider, leaves content empty
            // and is kept, so the listener gets it through its error callback.
            content = "";
            error = ex;
        }
        return content;
    }

    @Override
    protected void onPostExecute(String content) {
        try {
            pDialog.dismiss();
            // Rethrowing here sends a stored background failure through the same catch as a
            // failure in the callback itself.
            if (error != null) throw error;
            if (resultSignIn != null) resultSignIn.processFinish(this, content);
        } catch (Exception ex) {
            if (resultSignIn != null) resultSignIn.processFinish(ex);
        }
    }
}
