/*
 * Keeps the signed-in user's session and app settings in a private SharedPreferences file named
 * UserSettings, one key per value. createLoginSession writes the full set in one commit. The
 * getters read single keys with fixed defaults for absent keys, and each setter opens a fresh
 * editor and commits one value at once. checkLogin relies on the version and login flag written at
 * sign-in; when either is missing it calls logoutUser, which signs out of the social provider and
 * the server, wipes the local database and every stored key, stops ClipboardMonitorService and
 * restarts at LoginActivity in a cleared task.
 */
package com.selmerex.android.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selmerex.android.activities.LoginActivity;
import com.selmerex.android.asynctaskclasses.SignOutUser;
import com.selmerex.android.backgroundservices.ClipboardMonitorService;
import com.selmerex.android.db.DatabaseHandler;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;

import java.util.HashMap;

public class SessionManager {

    /**
     * These strings are the names under which values are persisted, so renaming one makes existing
     * installs read the default instead of the stored value.
     */
    public static final String KEY_VERSION = "version";
    public static final String KEY_LANG = "lang";
    public static final String KEY_FIRSTLOAD = "firstLoad";
    public static final String KEY_AUTOREPLACE = "autoReplace";
    public static final String KEY_AUTOCALL = "autoCall";
    public static final String KEY_AUTOSTART = "autoStart";
    public static final String KEY_AUTOSEND = "autoSend";
    public static final String KEY_AUTOREPLACEINTERVAL = "autoReplaceInterval";
    public static final String KEY_DEVICEISACTIVE = "deviceIsActive";
    public static final String KEY_USERFULLNAME = "userFullName";
    public static final String KEY_USERID = "userId";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_DEVICEID = "deviceId";
    public static final String KEY_DEVICENAME = "deviceName";
    public static final String KEY_DEVICEOS = "os";
    public static final String KEY_DEVICEKIND = "kind";
    public static final String KEY_IDENTIFICATION = "identification";
    /**
     * The two private keys record whether, and through which provider, the user signed in. The
     * logout methods use them to pick the provider to sign out of.
     */
    private static final String KEY_LOGINBYSOCIALNETWORK = "loggedInBySocialNetwork";
    private static final String KEY_LOGINSOCIALNETWORKNAME = "loggedSocialNetworkName";
    public static final String KEY_EMAIL = "emailAddress";
    public static final String KEY_TOTALSTORAGE = "totalStorage";
    public static final String KEY_USEDSTORAGE = "usedStorage";
    public static final String KEY_PAYMENTLINK = "paymentLink";
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "UserSettings";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    /**
     * Every instance opens the same preferences file, so separate SessionManager objects see each
     * other's committed values.
     */
    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    }

    /**
     * All values go into one editor and are written together by a single commit. Besides the
     * arguments, it also resets firstLoad to true, the language to az, the version to 1, both
     * storage counters to 0 and the payment link to empty.
     */
    public void createLoginSession(String token, boolean loggedInBySocialNetwork, String loggedSocialNetworkName, String deviceId, String deviceName, String os, String identification, String kind, boolean deviceIsActive, String emailAddress, String userFullName, String userId, boolean autoStart, boolean autoReplace, boolean autoSend, boolean autoCall, int autoReplaceInterval) {
        // Storing login value as TRUE
        this.editor = pref.edit();
        editor.putBoolean(IS_LOGIN, true);
        editor.putBoolean(KEY_LOGINBYSOCIALNETWORK, loggedInBySocialNetwork);
        editor.putString(KEY_LOGINSOCIALNETWORKNAME, loggedSocialNetworkName);
        editor.putString(KEY_DEVICEID, deviceId);
        editor.putString(KEY_TOKEN, token);
        editor.putString(KEY_DEVICENAME, deviceName);
        editor.putString(KEY_DEVICEOS, os);
        editor.putString(KEY_IDENTIFICATION, identification);
        editor.putString(KEY_DEVICEKIND, kind);
        editor.putBoolean(KEY_DEVICEISACTIVE, deviceIsActive);
        editor.putString(KEY_EMAIL, emailAddress);
        editor.putString(KEY_USERFULLNAME, userFullName);
        editor.putString(KEY_USERID, userId);
        editor.putBoolean(KEY_AUTOSTART, autoStart);
        editor.putBoolean(KEY_AUTOREPLACE, autoReplace);
        editor.putBoolean(KEY_AUTOSEND, autoSend);
        editor.putBoolean(KEY_AUTOCALL, autoCall);
        editor.putBoolean(KEY_FIRSTLOAD, true);
        // The callers pass the defaults that the getters return when a key is absent, for
        // example 3000 for the interval.
        editor.putInt(KEY_AUTOREPLACEINTERVAL, autoReplaceInterval);
        editor.putString(KEY_LANG, "az");

        // Version 1 is what checkLogin requires. The storage counters start at 0 rather than the
        // getters' absent-key default of -1, so -1 means no session was created.
        editor.putInt(KEY_VERSION, 1);
        editor.putLong(KEY_TOTALSTORAGE, 0);
        editor.putLong(KEY_USEDSTORAGE, 0);
        editor.putString(KEY_PAYMENTLINK, "");
        // commit changes
        editor.commit();
    }

    /**
     * getVersion returns -1 when no version is stored, as after logout clears the file. A fresh
     * install and a logged-out state therefore both fail this check and go through logoutUser.
     */
    public void checkLogin(Activity _activity) {
        // Check login status
        if (getVersion() < 1 || !this.isLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            logoutUser(_activity);
        }
    }

    /**
     * Returns a new map holding only the device id and the token; either value is null when no
     * session exists.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();

        user.put(KEY_DEVICEID, pref.getString(KEY_DEVICEID, null));

        user.put(KEY_TOKEN, pref.getString(KEY_TOKEN, null));

        // return user
        return user;
    }

    /**
     * getBoolean throws ClassCastException if the key holds another type; that case counts as
     * logged out.
     */
    public boolean isLoggedIn() {
        try {
            return pref.getBoolean(IS_LOGIN, false);
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isLoggedInBySocialNetwork() {
        return pref.getBoolean(KEY_LOGINBYSOCIALNETWORK, false);
    }

    public String getLoggedInSocailNetworkName() {
        return pref.getString(KEY_LOGINSOCIALNETWORKNAME, "");
    }

    public String getDeviceId() {
        return pref.getString(KEY_DEVICEID, null);
    }

    public String getToken() {
        return pref.getString(KEY_TOKEN, null);
    }

    public String getEmailAddress() {
        return pref.getString(KEY_EMAIL, "");
    }

    public String getUserFullName() {
        return pref.getString(KEY_USERFULLNAME, "");
    }

    public void setUserFullName(String userFullName) {
        editor = pref.edit();
        editor.putString(KEY_USERFULLNAME, userFullName);
        editor.commit();
    }

    /**
     * The id is stored as a string and parsed here. An absent key gives -1, while a stored value
     * that is not an integer throws NumberFormatException to the caller.
     */
    public int getUserId() {
        return Integer.parseInt(pref.getString(KEY_USERID, "-1"));
    }


    public boolean getDeviceIsActive() {
        return pref.getBoolean(KEY_DEVICEISACTIVE, false);
    }

    public void setDeviceIsActive(boolean deviceIsActive) {
        editor = pref.edit();
        editor.putBoolean(KEY_DEVICEISACTIVE, deviceIsActive);
        editor.commit();
    }

    public int getAutoReplaceInterval() {
        return pref.getInt(KEY_AUTOREPLACEINTERVAL, 3000);
    }

    public void setAutoReplaceInterval(int autoReplaceInterval) {
        editor = pref.edit();
        editor.putInt(KEY_AUTOREPLACEINTERVAL, autoReplaceInterval);
        editor.commit();
    }

    /**
     * Auto replace, auto start and auto send default to true when never stored, while auto call
     * and device activity default to false.
     */
    public boolean getAutoReplace() {
        return pref.getBoolean(KEY_AUTOREPLACE, true);
    }

    public void setAutoReplace(boolean autoReplace) {
        editor = pref.edit();
        editor.putBoolean(KEY_AUTOREPLACE, autoReplace);
        editor.commit();
    }

    public boolean getFirstLoad() {
        return pref.getBoolean(KEY_FIRSTLOAD, true);
    }

    public void setFirstLoad(boolean firstLoad) {
        editor = pref.edit();
        editor.putBoolean(KEY_FIRSTLOAD, firstLoad);
        editor.commit();
    }

    public boolean getAutoCall() {
        return pref.getBoolean(KEY_AUTOCALL, false);
    }

    public void setAutoCall(boolean autoCall) {
        editor = pref.edit();
        editor.putBoolean(KEY_AUTOCALL, autoCall);
        editor.commit();
    }

    public boolean getAutoStart() {
        return pref.getBoolean(KEY_AUTOSTART, true);
    }

    public void setAutoStart(boolean autoStart) {
        editor = pref.edit();
        editor.putBoolean(KEY_AUTOSTART, autoStart);
        editor.commit();
    }

    public boolean getAutoSend() {
        return pref.getBoolean(KEY_AUTOSEND, true);
    }

    public void setAutoSend(boolean autoSend) {
        editor = pref.edit();
        editor.putBoolean(KEY_AUTOSEND, autoSend);
        editor.commit();
    }

    /**
     * Unlike the other string getters, the language falls back to null rather than an empty
     * string.
     */
    public String getLanguage() {
        return pref.getString(KEY_LANG, null);
    }

    public void setLanguage(String lang) {
        editor = pref.edit();
        editor.putString(KEY_LANG, lang);
        editor.commit();
    }

    public int getVersion() {
        return pref.getInt(KEY_VERSION, -1);
    }

    public void setVersion(int version) {
        editor = pref.edit();
        editor.putInt(KEY_VERSION, version);
        editor.commit();
    }

    public long getTotalStorage() {
        return pref.getLong(KEY_TOTALSTORAGE, -1);
    }

    public void setTotalStorage(long totalStorage) {
        editor = pref.edit();
        editor.putLong(KEY_TOTALSTORAGE, totalStorage);
        editor.commit();
    }

    public long getUsedStorage() {
        return pref.getLong(KEY_USEDSTORAGE, -1);
    }

    public void setUsedStorage(long usedStorage) {
        editor = pref.edit();
        editor.putLong(KEY_USEDSTORAGE, usedStorage);
        editor.commit();
    }
    public String getPaymentLink() {
        return pref.getString(KEY_PAYMENTLINK, "");
    }

    public void setPaymentLink(String paymentLink) {
        editor = pref.edit();
        editor.putString(KEY_PAYMENTLINK, paymentLink);
        editor.commit();
    }
    /**
     * Clear session details
     */
    public void logoutUser(final Activity _activity) {
        try {
            editor = pref.edit();
            // The provider flags are read before the clear below takes effect. Only the exact
            // names facebook and google trigger a provider sign-out, and the Google branch uses
            // the client held in LoginActivity.gac.
            if (isLoggedInBySocialNetwork() && getLoggedInSocailNetworkName().equals("facebook")) {
                FacebookSdk.sdkInitialize(_activity.getApplicationContext());
                LoginManager.getInstance().logOut();
            } else if (isLoggedInBySocialNetwork() && getLoggedInSocailNetworkName().equals("google")) {
                Auth.GoogleSignInApi.signOut(LoginActivity.gac);
            }

            // The token is read while it is still stored, since getToken would return null after
            // the clear below. The server sign-out task runs asynchronously, so logout continues
            // without waiting for it.
            SignOutUser signOutUser = new SignOutUser(_context);
            signOutUser.execute(getToken());
            DatabaseHandler databaseHandler = new DatabaseHandler(_activity);
            databaseHandler.clearDatabase();
            // clear() followed by commit removes every key in the file, including IsLoggedIn, the
            // version and all settings, so every getter afterwards returns its default.
            editor.clear();
            editor.commit();
            // Stopping ClipboardMonitorService ends clipboard monitoring once the session data is
            // gone.
            _activity.stopService(new Intent(_activity, ClipboardMonitorService.class));
            // After logout redirect user to Login Activity
            Intent sign_in = new Intent(_activity, LoginActivity.class);
            // Closing all the Activities
            sign_in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // CLEAR_TASK together with NEW_TASK starts LoginActivity as the root of a fresh task
            // and removes the activities behind it, so Back cannot return to a signed-in screen.
            sign_in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Add new Flag to start new Activity
            sign_in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Staring Login Activity
            _activity.startActivity(sign_in);
            deleteGCMToken(_activity);
            // The calling Activity is also finished once the login screen is started.
            _activity.finish();
        } catch (Exception ex) {
            // An exception stops the remaining steps, so a later clear or redirect may not run.
            // The message is shown on the context given to the constructor.
            android.widget.Toast.makeText(_context, ex.getMessage(), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same sequence as logoutUser, for callers that have only a Context. The parameter shadows the
     * field, so preferences come from the constructor's context while the database, the service
     * stop and the activity start use the argument. NEW_TASK lets startActivity work from a
     * non-Activity context, and no Activity is finished.
     */
    public void logoutUserContext(final Context _context) {
        try {
            editor = pref.edit();
            if (isLoggedInBySocialNetwork() && getLoggedInSocailNetworkName().equals("facebook")) {
                FacebookSdk.sdkInitialize(_context);
                LoginManager.getInstance().logOut();
            } else if (isLoggedInBySocialNetwork() && getLoggedInSocailNetworkName().equals("google")) {
                Auth.GoogleSignInApi.signOut(LoginActivity.gac);
            }
            SignOutUser signOutUser = new SignOutUser(_context);
            signOutUser.execute(getToken());
            DatabaseHandler databaseHandler = new DatabaseHandler(_context);
            databaseHandler.clearDatabase();
            editor.clear();
            editor.commit();
            _context.stopService(new Intent(_context, ClipboardMonitorService.class));
            // After logout redirect user to Login Activity
            Intent sign_in = new Intent(_context, LoginActivity.class);
            // Closing all the Activities
            sign_in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            sign_in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Add new Flag to start new Activity
            sign_in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Staring Login Activity
            _context.startActivity(sign_in);
            deleteGCMTokenContext(_context);
        } catch (Exception ex) {
            android.widget.Toast.makeText(_context, ex.getMessage(), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes this app's Google instance ID, which also revokes the tokens issued for it. Any
     * exception, such as an IOException from deleteInstanceID, is ignored.
     */
    private void deleteGCMToken(final Activity _activity) {
        try {
            final com.google.android.gms.iid.InstanceID instanceID = com.google.android.gms.iid.InstanceID.getInstance(_activity);
            instanceID.deleteInstanceID();
        } catch (Exception ex) {
        }
    }

    /**
     * Context variant of deleteGCMToken, used by logoutUserContext, with failures ignored in the
     * same way.
     */
    private void deleteGCMTokenContext(final Context _context) {
        try {
            final com.google.android.gms.iid.InstanceID instanceID = com.google.android.gms.iid.InstanceID.getInstance(_context);
            instanceID.deleteInstanceID();
        } catch (Exception ex) {
        }
    }
}
