/*
 * Shows a sign-up form with name, e-mail and two password fields, checks the input when submit is
 * tapped, and sends it through a SignUpUser task. The task reports back through a listener. A null
 * reply shows a connection toast. A reply containing a false success flag is read as a JSON array,
 * and the status of its first entry picks a toast. Any other reply is read as a user object, and
 * its first device supplies the values for a stored login session. After that this screen closes
 * and the main screen opens.
 */
package com.selmerex.android.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selmerex.android.R;
import com.selmerex.android.asynctaskclasses.SignUpUser;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.StaticMethods;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Both Lato typefaces are loaded from the app assets in initView and applied to the buttons,
     * labels and fields.
     */
    private Typeface latoRegular;
    private Typeface latoBold;

    private TextInputEditText txtRegisterName;
    private TextInputEditText txtRegisterMail;
    private TextInputEditText txtRegisterPassword1;
    private TextInputEditText txtRegisterPassword2;

    private TextInputLayout txlRegisterName;
    private TextInputLayout txlRegisterMail;
    private TextInputLayout txlRegisterPassword1;
    private TextInputLayout txlRegisterPassword2;

    private Button btnRegisterSubmit;
    private Button btnSignInCaption;
    private Button btnSignIn;
    private Button btnTerms;
    private TextView txtTerms;

    /**
     * Created in onCreate with the application context and written only after a successful sign-up
     * reply.
     */
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        sessionManager = new SessionManager(getApplicationContext());

        // Must run before the listener is attached, because btnRegisterSubmit and every field the
        // listener reads stay null until initView looks them up.
        initView();
        btnRegisterSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts true, and each failed check clears it. Every check still runs, so all
                // wrong fields show their errors after a single tap.
                boolean everithingCorrect = true;

                // Validate e-mail and passwords before sending the sign-up request
                if (TextUtils.isEmpty(txtRegisterMail.getText().toString().trim())) {
                    txtRegisterMail.setError(getResources().getString(R.string.errorEmailRequired));
                    everithingCorrect = false;
                }

                // The format check runs only when the trimmed address is non-empty, so an empty
                // field shows just the required error. The untrimmed text goes to isEmailValid.
                if (!TextUtils.isEmpty(txtRegisterMail.getText().toString().trim()) && !StaticMethods.isEmailValid(txtRegisterMail.getText().toString())) {
                    txtRegisterMail.setError(getResources().getString(R.string.errorNotCorrectEmail));
                    everithingCorrect = false;
                }

                if (TextUtils.isEmpty(txtRegisterPassword1.getText().toString().trim())) {
                    txtRegisterPassword1.setError(getResources().getString(R.string.errorPasswordRequired));
                    everithingCorrect = false;
                }

                if (TextUtils.isEmpty(txtRegisterPassword2.getText().toString().trim())) {
                    txtRegisterPassword2.setError(getResources().getString(R.string.errorPasswordRequired));
                    everithingCorrect = false;
                }

                // Length is counted after trimming. For example, " 1234567 " trims to 7 characters
                // and fails the minimum of 8.
                if (!TextUtils.isEmpty(txtRegisterPassword1.getText().toString().trim()) && txtRegisterPassword1.getText().toString().trim().length() < 8) {
                    txtRegisterPassword1.setError(getResources().getString(R.string.errorPasswordLongValidation));
                    everithingCorrect = false;
                }

                if (!TextUtils.isEmpty(txtRegisterPassword1.getText().toString().trim()) && txtRegisterPassword2.getText().toString().trim().length() < 8) {
                    txtRegisterPassword2.setError(getResources().getString(R.string.errorPasswordLongValidation));
                    everithingCorrect = false;
                }

                // Both sides are trimmed before comparing. Two empty fields count as equal, so
                // they show only the required errors set above.
                if (!txtRegisterPassword2.getText().toString().trim().equals(txtRegisterPassword1.getText().toString().trim())) {
                    txtRegisterPassword2.setError(getResources().getString(R.string.errorPasswordMatchValidation));
                    everithingCorrect = false;
                }

                if (everithingCorrect) {
                    // The name field has no check and is sent as typed, even when empty. The
                    // password is sent trimmed, as the checks above read it.
                    SignUpUser signUpUser = new SignUpUser(txtRegisterName.getText().toString(), txtRegisterMail.getText().toString(), txtRegisterPassword1.getText().toString().trim(), SignUpActivity.this);
                    // The listener is assigned before execute, so the task has a target for its
                    // result.
                    signUpUser.resultSignUp = new SignUpUser.IResultSignUpUser() {
                        @Override
                        public void processFinish(String content) {
                            try {
                                // A null reply is treated as a failed connection rather than a
                                // server answer.
                                if (content == null) {
                                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.tstConnectionProblem),Toast.LENGTH_LONG).show();
                                } else {
                                    // Errors are found by a plain substring test on the raw reply,
                                    // matching only the exact text "success":false with no space.
                                    // A status of 400 shows the already-registered toast and 500
                                    // the complete-all-fields toast. Any other status shows
                                    // nothing and the screen stays open.
                                    if (content.contains("\"success\":false")) {
                                        JSONArray jsonErrArray = new JSONArray(content);
                                        JSONObject arr = jsonErrArray.getJSONObject(0);
                                        int errorNumber = jsonErrArray.getJSONObject(0).getInt("status");
                                        if (errorNumber == 400) {
                                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.tstUserAlreadyRegistered),Toast.LENGTH_LONG).show();
                                        }
                                        else if (errorNumber == 500) {
                                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.tstCompleteAllFieldsForSignUp),Toast.LENGTH_LONG).show();
                                        }
                                    } else {

                                        // Any reply without the failure text is parsed as one
                                        // object. A missing key or an empty devices array throws,
                                        // which lands in the catch below as a toast. Only the
                                        // first device is read.
                                        JSONObject jsonObject = new JSONObject(content);
                                        String emailAddress = jsonObject.getString("email");
                                        String userId = jsonObject.getString("id");
                                        String userFullName = jsonObject.getString("full_name");
                                        JSONArray jsonArray = jsonObject.getJSONArray("devices");
                                        JSONObject jsonObjectForDevice = jsonArray.getJSONObject(0);
                                        String deviceId = jsonObjectForDevice.getString("id");
                                        String deviceName = jsonObjectForDevice.getString("name");
                                        String os = jsonObjectForDevice.getString("os");
                                        String identification = jsonObjectForDevice.getString("identification");
                                        String kind = jsonObjectForDevice.getString("kind");
                                        String auth_key = jsonObjectForDevice.getString("auth_key");
                                        // The session is written before the main screen is
                                        // started. The fixed literal arguments are passed exactly
                                        // as they appear.
                                        sessionManager.createLoginSession(auth_key, false, "", deviceId, deviceName, os, identification, kind, true, emailAddress, userFullName, userId, true, true, true, false, 3000);

                                        finish();

                                        finish();
                                        // finish only marks this activity to close, so the lines
                                        // after it still run and open MainActivityMaterial.
                                        Intent intent = new Intent(getApplicationContext(), MainActivityMaterial.class);
                                        startActivity(intent);



                                    }
                                }
                            } catch (Exception e) {
                                // Any exception from parsing or storing the reply is shown as its
                                // message, and the screen stays open.
                                Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void processFinish(Exception e) {
                            try {
                                Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                            }
                        }
                    };
                    // Starts the request. Its reply comes back through one of the two
                    // processFinish methods above.
                    signUpUser.execute();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds every view, sets the toolbar and applies the fonts. The terms button is the only view
     * set in bold.
     */
    private void initView() {

        //Setting toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title and up arrow are set only after setSupportActionBar, because
        // getSupportActionBar refers to this toolbar only from then on.
        getSupportActionBar().setTitle("Sign up");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        latoRegular = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");
        latoBold = Typeface.createFromAsset(getAssets(), "fonts/latobold.ttf");

        btnRegisterSubmit = (Button) findViewById(R.id.btnRegisterSubmit);
        btnSignInCaption = (Button) findViewById(R.id.btnSignInCaption);
        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnTerms = (Button) findViewById(R.id.btnTerms);

        btnRegisterSubmit.setTypeface(latoRegular);
        btnSignInCaption.setTypeface(latoRegular);
        btnSignIn.setTypeface(latoRegular);
        btnTerms.setTypeface(latoBold);

        txtTerms = (TextView) findViewById(R.id.txtTerms);
        txtTerms.setTypeface(latoRegular);


        txlRegisterName = (TextInputLayout) findViewById(R.id.txlRegisterName);
        txlRegisterName.setTypeface(latoRegular);
        txlRegisterMail = (TextInputLayout) findViewById(R.id.txlRegisterMail);
        txlRegisterMail.setTypeface(latoRegular);
        txlRegisterPassword1 = (TextInputLayout) findViewById(R.id.txlRegisterPassword1);
        txlRegisterPassword1.setTypeface(latoRegular);
        txlRegisterPassword2 = (TextInputLayout) findViewById(R.id.txlRegisterPassword2);
        txlRegisterPassword2.setTypeface(latoRegular);

        txtRegisterName = (TextInputEditText) findViewById(R.id.txtRegisterName);
        txtRegisterName.setTypeface(latoRegular);
        txtRegisterMail = (TextInputEditText) findViewById(R.id.txtRegisterMail);
        txtRegisterMail.setTypeface(latoRegular);
        txtRegisterPassword1 = (TextInputEditText) findViewById(R.id.txtRegisterPassword1);
        txtRegisterPassword1.setTypeface(latoRegular);
        txtRegisterPassword2 = (TextInputEditText) findViewById(R.id.txtRegisterPassword2);
        txtRegisterPassword2.setTypeface(latoRegular);


        // Sign-in does not open a new screen. It goes back to whichever screen started this one.
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onBackPressed();
                } catch (Exception ex) {

                }
            }
        });
    }
}
