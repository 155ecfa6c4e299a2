/*
 * Lets the user edit one text value and save it to the server: either a device's name or, when
 * started with comeFrom 0, the account's full name. onCreate reads the intent extras, fills the
 * field and wires the save button, which starts one of two background tasks with the session token
 * and the trimmed text. Each task shows a blocking progress dialog, sends a JSON update through
 * UserFunctions, then toasts the outcome; on success it stores the new value locally and finishes
 * with RESULT_OK. The tasks are static nested classes, so they reach the screen only through the
 * static fields set in onCreate.
 */
package com.selmerex.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selmerex.android.R;
import com.selmerex.android.db.DatabaseHandler;
import com.selmerex.android.db.UserFunctions;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.ApiParams;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class DeviceRenameActivity extends AppCompatActivity {
    /**
     * Static so the static task classes can reach the screen; each onCreate overwrites them, so
     * they refer to the most recently created instance.
     */
    private static Activity baseActivity;
    private static Context baseContext;
    public static Dialog dialog;
    private Toolbar toolbar;
    private Typeface latoRegular, latoLight;
    static TextInputEditText edtDeviceName;
    AsyncHttpClient client;
    Button btnSave;
    private static SessionManager sessionManager;

    private static String deviceName;
    private static String deviceId;
    /**
     * 0 selects the full-name mode; the -1 default, kept when the extra is absent, or any other
     * value selects device renaming.
     */
    private int comeFrom = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_rename_activity);
        baseActivity = this;
        baseContext = getApplicationContext();
        sessionManager = new SessionManager(this);
        // initView has to run before the title calls below, because it installs the toolbar that
        // getSupportActionBar then returns.
        initView();

        Intent intent = getIntent();
        deviceId = intent.getStringExtra("deviceId");
        deviceName = intent.getStringExtra("deviceIdName");
        btnSave = (Button) findViewById(R.id.btnSave);
        edtDeviceName = (TextInputEditText) findViewById(R.id.edtDeviceName);

        if (intent.hasExtra("comeFrom")) {
            comeFrom = intent.getIntExtra("comeFrom", -1);
        }
        // Example: SettingsActivity starts this screen with comeFrom 0, so the field starts with
        // the stored full name; a caller passing deviceId and deviceIdName without comeFrom gets
        // the rename title and the device's current name.
        if (comeFrom == 0) {
            getSupportActionBar().setTitle(getResources().getString(R.string.strName));
            edtDeviceName.setHint(getResources().getString(R.string.strName));
            edtDeviceName.setText(sessionManager.getUserFullName());
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.strRenameTitle));
            edtDeviceName.setText(deviceName);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionManager = new SessionManager(baseContext);
                if (comeFrom == 0) {
                    // The order of the execute arguments is the order each doInBackground reads
                    // them: token then name here, and device id, token, name for the rename task.
                    new UpdateName().execute(sessionManager.getToken(), edtDeviceName.getText().toString().trim());
                } else {
                    new UpdateSelectedItem().execute(deviceId, sessionManager.getToken(), edtDeviceName.getText().toString().trim());
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_device_rename, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Closing by either item finishes without setResult, so the caller receives the
            // default RESULT_CANCELED and SettingsActivity leaves its name summary unchanged.
            case R.id.action_close:
                finish();
                result = true;
                break;
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        latoRegular = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");
        latoLight = Typeface.createFromAsset(getAssets(), "fonts/latolight.ttf");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Renames a device on the server and, once the server reports success, in the local database
     * as well.
     */
    private static class UpdateSelectedItem extends AsyncTask<String, String, Boolean> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(baseActivity);
            pDialog.setMessage(baseContext.getString(R.string.strUpdatingSelectedItem));
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot touch the screen until onPostExecute dismisses
            // it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String id = args[0];
            String autoKey = args[1];
            String deviceName = args[2];

            // Example: id 42 and name Kitchen give the body {"device":{"name":"Kitchen"}}, sent to
            // the API base URL followed by devices/42.
            StringEntity entity = null;
            try {
                JSONObject jSObj = new JSONObject();
                JSONObject deviceObj = new JSONObject();
                deviceObj.put("name", deviceName);
                jSObj.put("device", deviceObj);
                entity = new StringEntity(jSObj.toString(), "UTF-8");
            } catch (Exception e) {
            }

            UserFunctions userFunction = new UserFunctions();
            // The Boolean from updateFromUrl goes straight to onPostExecute as the success flag;
            // args[1], the session token, is passed as its key.
            return userFunction.updateFromUrl(ApiParams.getUrl() + "devices/" + id, autoKey, entity);

        }

        @Override
        protected void onPostExecute(Boolean content) {
            // After a rotation the dialog belongs to a destroyed screen, and dismissing it throws.
            try {
                pDialog.dismiss();
            } catch (Exception e) {
            }
            if (!content) {
                Toast.makeText(baseContext, baseContext.getString(R.string.strRenameNotSuccessfuly), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(baseContext, baseContext.getString(R.string.strRenamedSuccessfuly), Toast.LENGTH_LONG).show();
                try {
                    DatabaseHandler db = new DatabaseHandler(baseContext);
                    // The local device row is only updated after the server reports success, with
                    // the trimmed name that was sent.
                    db.updateDevice(deviceId, edtDeviceName.getText().toString().trim());
                    // The extra is added to this screen's own starting intent, which is then
                    // handed back as the result data so the caller can tell that a rename
                    // happened.
                    baseActivity.getIntent().putExtra("isDeviceRenamed", true);
                    baseActivity.setResult(Activity.RESULT_OK, baseActivity.getIntent());
                    baseActivity.finish();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Updates the logged-in user's full name on the server, addressed by the user id stored in the
     * session.
     */
    private static class UpdateName extends AsyncTask<String, String, Boolean> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(baseActivity);
            pDialog.setMessage(baseContext.getString(R.string.strUpdatingSelectedItem));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String autoKey = args[0];
            String full_Name = args[1];
            Boolean result = false;
            // Any failure while building the body or sending it becomes false, so onPostExecute
            // shows the failure toast instead.
            try {
                JSONObject jSObj = new JSONObject();
                JSONObject userObj = new JSONObject();
                userObj.put("full_name", full_Name);
                jSObj.put("user", userObj);
                StringEntity entity = new StringEntity(jSObj.toString(), "UTF-8");
                UserFunctions userFunction = new UserFunctions();
                result = userFunction.updateFromUrl(ApiParams.getUrl() + "users/" + sessionManager.getUserId(), autoKey, entity);
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean content) {
            // After a rotation the dialog belongs to a destroyed screen, and dismissing it throws.
            try {
                pDialog.dismiss();
            } catch (Exception e) {
            }
            if (!content) {
                Toast.makeText(baseContext, baseContext.getString(R.string.strRenameNotSuccessfuly), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(baseContext, baseContext.getString(R.string.strRenamedSuccessfuly), Toast.LENGTH_LONG).show();
                // SettingsActivity reads this stored name back into its summary when it receives
                // RESULT_OK.
                sessionManager.setUserFullName(edtDeviceName.getText().toString().trim());
                try {
                    // Unlike the device task, no extra is added here; the caller only sees
                    // RESULT_OK.
                    baseActivity.setResult(Activity.RESULT_OK, baseActivity.getIntent());
                    baseActivity.finish();
                } catch (Exception e) {
                }

            }
        }
    }
}
