/*
 * Signs a user in through Facebook, Twitter, Google or an email and password form, and goes
 * straight to the main screen when a session is already stored. onCreate either forwards a
 * logged-in user or calls initView and then setListeners, which bind the views and wire each
 * provider to a sign-in request that reports to the shared ResultSignInUser callback. Provider
 * results arrive through onActivityResult, which hands them to the Facebook callback manager, the
 * Twitter auth client or the Google result parser. The string field state records which panel of
 * two nested ViewSwitchers is showing, and the up arrow and back key step it back one level. A
 * successful response is stored through SessionManager before the main screen opens and this
 * activity finishes.
 */
package com.selmerex.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.selmerex.android.SelmeRexConstant;
import com.selmerex.android.R;
import com.selmerex.android.asynctaskclasses.PasswordResetLinkToMail;
import com.selmerex.android.asynctaskclasses.SignInException;
import com.selmerex.android.asynctaskclasses.SignInUser;
import com.selmerex.android.asynctaskclasses.SignInUserSocialLogin;
import com.selmerex.android.manager.SessionManager;
import com.selmerex.android.utils.StaticMethods;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.rollbar.android.Rollbar;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Toolbar tlbToolbar;

    private CardView cvwFacebook;
    private CardView cvwTwitter;
    private CardView cvwGoogle;
    private CardView cvwEmail;
    private Button btnSignUp;
    private Button btnForgot;
    private Button btnForgotSubmit;
    private Button btnSignUpCaption;
    private Button btnLoginSubmit;
    private TextView txtFacebook;
    private TextView txtTwitter;
    private TextView txtGoogle;
    private TextView txtEmail;
    private LoginButton btnLoginFacebook;
    private TwitterLoginButton btnLoginTwitter;
    private Typeface latoRegular;

    private Button btnLoginFacebookCustom;

    private ViewSwitcher vstViewSwitcher;
    private LinearLayout llFacebook;
    private LinearLayout llTwitter;
    private LinearLayout llGoogle;
    private LinearLayout llEmail;

    /**
     * Which panel is shown: "social" is the provider list (first child of vstViewSwitcher),
     * "custom" is the email form (its second child) and "forgot" is the reset form (second child
     * of vstViewSwitcher2); onOptionsItemSelected and onKeyDown read it to decide where to step
     * back to.
     */
    private String state = "social";

    /**
     * Created in setListeners and fed by onActivityResult for the Facebook request code, which
     * routes the result to the callback registered on btnLoginFacebook.
     */
    private CallbackManager callbackManager;
    private LoginResult loginResultFacebook;
    private GoogleSignInOptions gso;
    /**
     * Set from the Facebook access token in onSuccess and kept as fields because the Graph
     * callback that starts the sign-in runs after onSuccess has returned.
     */
    private String fbToken;
    private String fbSocialId;

    private ViewSwitcher vstViewSwitcher2;

    private TextInputLayout txlMailLayout;
    private TextInputLayout txlPasswordLayout;
    private TextInputLayout txlForgotMailLayout;
    private TextInputEditText txtMail;
    private TextInputEditText txtPassword;
    private TextInputEditText txtForgotMail;

    private SessionManager sessionManager;
    private ProgressDialog pDialog;
    private String result = "";
    /**
     * Filled from the Graph response; fBEmail is read again in processFinish as the stored session
     * email for a Facebook login.
     */
    private String fBEmail;
    private String fbFullName;

    /**
     * Static, so the client built in onCreate still exists after this activity finishes on the
     * already-logged-in path.
     */
    public static GoogleApiClient gac;
    /**
     * Holds the last Google sign-in result; processFinish reads its account email when storing a
     * Google session, so it must be set before that callback runs.
     */
    public static GoogleSignInResult gsResult;



    private Result<TwitterSession> twtResult;

    /**
     * Set when a Twitter request comes back cancelled, so the next Twitter failure callback shows
     * no toast; that callback resets it.
     */
    private boolean isIgnoringTwitterLogin = false;

    /**
     * Stays null until setListeners runs; onActivityResult passes Twitter results to it.
     */
    private TwitterAuthClient twitterAuthClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK gets the same request-code constant that onActivityResult compares
        // against before forwarding to callbackManager.
        FacebookSdk.sdkInitialize(getApplicationContext(), SelmeRexConstant.requestCodeFacebook);
        setContentView(R.layout.activity_login);

        sessionManager = new SessionManager(this);

        // With a stored session the login views are never set up: the main screen starts with
        // isLogin false and this activity finishes.
        if (sessionManager.isLoggedIn()) {
            Intent intent = new Intent(getApplicationContext(), MainActivityMaterial.class);
            intent.putExtra(SelmeRexConstant.isLogin, false);
            startActivity(intent);

            // Only a stored Google session rebuilds and connects the static Google client here;
            // other networks need no client on this path.
            if (sessionManager.isLoggedInBySocialNetwork() && sessionManager.getLoggedInSocailNetworkName().equals("google"))
            {
                gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();

                gac = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {

                            }

                            @Override
                            public void onConnectionSuspended(int i) {

                            }
                        })
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();

                gac.connect();
            }

            finish();
        } else {


            // initView must run before setListeners, which attaches listeners to the views
            // initView looks up; in the other order those fields would still be null.
            initView();
            setListeners();

            // Rollbar is set up only on this path; the sign-in callbacks report their exceptions
            // to it.
            Rollbar.init(this, "YOUR_ROLLBAR_ACCESS_TOKEN", "production");
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //user didn't authorize the login - for social
        if (resultCode == RESULT_CANCELED) {
            // On a cancelled result only Twitter is forwarded, with isIgnoringTwitterLogin set
            // first so the failure it triggers stays silent; cancelled Facebook and Google results
            // are dropped here.
            if (requestCode == SelmeRexConstant.requestTwitter) {
                isIgnoringTwitterLogin = true;
                twitterAuthClient.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // callbackManager dispatches to the onSuccess, onCancel or onError handlers registered
            // in setListeners.
            if (requestCode == SelmeRexConstant.requestCodeFacebook) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == SelmeRexConstant.requestCodeGoogle) {
                // Kept in the static gsResult because processFinish later reads the account email
                // from it.
                gsResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                if (gsResult.isSuccess()) {
                    // Only a successful Google result connects the client and starts the server
                    // sign-in; an unsuccessful one ends here without a message.
                    gac.connect();

                    SignInUserSocialLogin signInUserSocialLogin = new SignInUserSocialLogin(this, SignInUserSocialLogin.SocialLoginType.Google, gsResult);
                    signInUserSocialLogin.setSignInResult(ResultSignInUser);
                    signInUserSocialLogin.execute();
                }
            } else if (requestCode == SelmeRexConstant.requestTwitter) {
                twitterAuthClient.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // From the email form the up arrow returns to the provider list and hides itself;
                // from the reset form it returns to the email form and stays visible, since that
                // form lives inside the email panel. In "social" it falls through to the default
                // handling.
                if (state.equals("custom")) {
                    vstViewSwitcher.setDisplayedChild(0);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    state = "social";

                    return super.onOptionsItemSelected(item);
                } else if (state.equals("forgot")) {
                    vstViewSwitcher2.setDisplayedChild(0);
                    state = "custom";

                    return super.onOptionsItemSelected(item);
                }

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This local shadows the field of the same name; returning true marks the back key as
        // consumed so the activity stays open.
        boolean result = true;

        // Back mirrors the up arrow: "custom" goes to "social" and "forgot" goes to "custom"; only
        // in "social" does the default back handling run and leave the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && state.equals("custom")) {
            vstViewSwitcher.setDisplayedChild(0);
            state = "social";
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            return result;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && state.equals("forgot")) {
            vstViewSwitcher2.setDisplayedChild(0);
            state = "custom";

            return result;
        }


        return super.onKeyDown(keyCode, event);

    }

    /**
     * init control
     */
    public void initView() {
        tlbToolbar = (Toolbar) findViewById(R.id.tlbToolbar);

        // The getSupportActionBar calls below rely on this toolbar having been installed as the
        // action bar.
        setSupportActionBar(tlbToolbar);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // One typeface is loaded from assets and applied to every label, button, input layout and
        // field below.
        latoRegular = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");
        cvwFacebook = (CardView) findViewById(R.id.cvwFacebook);
        cvwTwitter = (CardView) findViewById(R.id.cvwTwitter);
        cvwGoogle = (CardView) findViewById(R.id.cvwGoogle);
        cvwEmail = (CardView) findViewById(R.id.cvwEmail);

        btnSignUp = (Button) findViewById(R.id.btnSignUp);
        btnForgot = (Button) findViewById(R.id.btnForgot);
        btnForgotSubmit = (Button) findViewById(R.id.btnForgotSubmit);
        btnSignUpCaption = (Button) findViewById(R.id.btnSignUpCaption);
        btnLoginSubmit = (Button) findViewById(R.id.btnLoginSubmit);


        txtFacebook = (TextView) findViewById(R.id.txtFacebook);
        txtTwitter = (TextView) findViewById(R.id.txtTwitter);
        txtGoogle = (TextView) findViewById(R.id.txtGoogle);
        txtEmail = (TextView) findViewById(R.id.txtEmail);

        btnLoginFacebook = (LoginButton) findViewById(R.id.btnLoginFacebook);
        btnLoginTwitter = (TwitterLoginButton) findViewById(R.id.btnLoginTwitter);

        txtFacebook.setTypeface(latoRegular);
        txtTwitter.setTypeface(latoRegular);
        txtGoogle.setTypeface(latoRegular);
        txtEmail.setTypeface(latoRegular);


        btnSignUp.setTypeface(latoRegular);
        btnSignUpCaption.setTypeface(latoRegular);
        btnLoginSubmit.setTypeface(latoRegular);
        btnForgot.setTypeface(latoRegular);
        btnForgotSubmit.setTypeface(latoRegular);

        txlForgotMailLayout = (TextInputLayout) findViewById(R.id.txlForgotMailLayout);
        txlForgotMailLayout.setTypeface(latoRegular);
        txlMailLayout = (TextInputLayout) findViewById(R.id.txlMailLayout);
        txlMailLayout.setTypeface(latoRegular);
        txlPasswordLayout = (TextInputLayout) findViewById(R.id.txlPasswordLayout);
        txlPasswordLayout.setTypeface(latoRegular);

        txtForgotMail = (TextInputEditText) findViewById(R.id.txtForgotMail);
        txtForgotMail.setTypeface(latoRegular);
        txtMail = (TextInputEditText) findViewById(R.id.txtMail);
        txtMail.setTypeface(latoRegular);
        txtPassword = (TextInputEditText) findViewById(R.id.txtPassword);
        txtPassword.setTypeface(latoRegular);

        vstViewSwitcher = (ViewSwitcher) findViewById(R.id.vstViewSwitcher);
        vstViewSwitcher2 = (ViewSwitcher) findViewById(R.id.vstViewSwitcher2);

        // SRC_ATOP tints the back arrow gray while keeping its shape; the arrow is only shown once
        // setDisplayHomeAsUpEnabled(true) is called for the email form.
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.gray), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        llFacebook = (LinearLayout) findViewById(R.id.llFacebook);
        llTwitter = (LinearLayout) findViewById(R.id.llTwitter);
        llGoogle = (LinearLayout) findViewById(R.id.llGoogle);
        llEmail = (LinearLayout) findViewById(R.id.llEmail);

        // One LayoutParams object is given to all four provider rows, so they share the same
        // vertical centring and left margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;

        // In portrait the rows are indented by a sixth of the width, for example 180 px on a
        // 1080 px wide screen.
        if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            params.leftMargin = (getResources().getDisplayMetrics().widthPixels / 6);
        }

        llFacebook.setLayoutParams(params);
        llTwitter.setLayoutParams(params);
        llGoogle.setLayoutParams(params);
        llEmail.setLayoutParams(params);
    }

    /**
     * Compares the default display's width and height: 1080 by 1920 gives portrait, 1920 by 1080
     * gives landscape and equal sides give square, so the UNDEFINED start value is always
     * replaced.
     */
    public int getScreenOrientation() {
        Display display = getWindowManager().getDefaultDisplay();

        int orientation = Configuration.ORIENTATION_UNDEFINED;

        if (display.getWidth() == display.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (display.getWidth() < display.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        return orientation;
    }

    public void setListeners() {

        //FACEBOOK
        btnLoginFacebook.setReadPermissions(Arrays.asList("public_profile, email, user_birthday"));
        // The callback manager has to exist before registerCallback; onActivityResult later feeds
        // Facebook results into it.
        callbackManager = CallbackManager.Factory.create();
        btnLoginFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        loginResultFacebook = loginResult;
                        // Id and token are saved before the Graph request because its callback
                        // builds the sign-in from them once the request finishes.
                        fbSocialId = loginResult.getAccessToken().getUserId();
                        fbToken = loginResult.getAccessToken().getToken();

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // optString yields an empty string for a missing key, so a
                                        // profile without an email still reaches the sign-in, with
                                        // an empty email, instead of throwing.
                                        fBEmail = object.optString("email");
                                        fbFullName = object.optString("name");

                                        // The server sign-in starts only after the Graph request
                                        // completes, with id, token, email and name; its response
                                        // goes to ResultSignInUser like every other sign-in.
                                        SignInUserSocialLogin signInUserSocialLogin = new SignInUserSocialLogin(LoginActivity.this
                                                , SignInUserSocialLogin.SocialLoginType.Facebook, fbSocialId, fbToken, fBEmail, fbFullName);
                                        signInUserSocialLogin.setSignInResult(ResultSignInUser);
                                        signInUserSocialLogin.execute();
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // Of the requested fields only email and name are read in onCompleted.
                        parameters.putString("fields", "id,name,email,gender, birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(getApplicationContext(), "canceled", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }

        );

        // WEB_ONLY makes the Facebook login run in a web dialog rather than through the installed
        // app.
        btnLoginFacebook.setLoginBehavior(LoginBehavior.WEB_ONLY);
        // The visible card passes its click on to the Facebook LoginButton, which starts the
        // login; any exception from that click is ignored.
        cvwFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    btnLoginFacebook.performClick();
                } catch (Exception e) {
                }
            }
        });

        //TWITTER
        TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        // TwitterCore is registered with Fabric before the auth client is created and before the
        // Twitter button can be clicked.
        Fabric.with(this, new TwitterCore(authConfig));
        twitterAuthClient = new TwitterAuthClient();

        //Here setEnabled must refer to the Log in with Twitter button
        btnLoginTwitter.setEnabled(true);

        btnLoginTwitter.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The session result is kept in twtResult and sent to the social sign-in; a
                // Twitter login later stores an empty email.
                twtResult = result;
                SignInUserSocialLogin signInUserSocialLogin = new SignInUserSocialLogin(LoginActivity.this, SignInUserSocialLogin.SocialLoginType.Twitter, twtResult);
                signInUserSocialLogin.setSignInResult(ResultSignInUser);
                signInUserSocialLogin.execute();
            }

            @Override
            public void failure(TwitterException e) {

                //if ignoring mechanism - doesn't show login window errors
                if (isIgnoringTwitterLogin) {
                    // The flag suppresses one failure only; the next failure after this shows its
                    // toast again.
                    isIgnoringTwitterLogin = false;
                } else {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Like the Facebook card, this card passes its click on to the Twitter login button and
        // ignores any exception.
        cvwTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    btnLoginTwitter.performClick();
                } catch (Exception e) {
                }
            }
        });

        //GOOGLE
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // This Google client is the one the sign-in intent is built from; its connection callbacks
        // do nothing, and onActivityResult connects it after a successful sign-in.
        gac = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {

                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        cvwGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The result of this sign-in screen comes back through onActivityResult under
                    // requestCodeGoogle.
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(gac);
                    startActivityForResult(signInIntent, SelmeRexConstant.requestCodeGoogle);
                } catch (Exception e) {
                }
            }
        });

        //EMAIL
        cvwEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the email form shows the up arrow and sets state to "custom" so up and
                // back can return to the provider list.
                vstViewSwitcher.setDisplayedChild(1);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                state = "custom";
            }
        });

        //LOGIN
        btnLoginSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each check runs on its own, so an empty password and a badly formed email
                    // can both show errors at once; trim is used only for the emptiness tests,
                    // while isEmailValid and the request get the untrimmed text.
                    if (txtMail.getText().toString().trim().isEmpty())
                        txtMail.setError(LoginActivity.this.getApplicationContext().getString(R.string.errorEmailRequired));

                    if (!txtMail.getText().toString().trim().isEmpty() && !StaticMethods.isEmailValid(txtMail.getText().toString()))
                        txtMail.setError(LoginActivity.this.getApplicationContext().getString(R.string.errorNotCorrectEmail));

                    if (txtPassword.getText().toString().trim().isEmpty()) {
                        txtPassword.setError(LoginActivity.this.getApplicationContext().getString(R.string.errorPasswordRequired));
                    }

                    // The request starts only when the email is non-empty and accepted by
                    // isEmailValid and the password is non-empty.
                    if (!txtMail.getText().toString().trim().isEmpty() &&
                            (txtMail.getText().toString().trim().isEmpty() || StaticMethods.isEmailValid(txtMail.getText().toString())) &&
                                    !txtPassword.getText().toString().trim().isEmpty()) {

                        SignInUser signInUser = new SignInUser(LoginActivity.this);
                        signInUser.setSignInResult(ResultSignInUser);
                        // Email and password go as a two-element array, email first.
                        signInUser.execute(new String[]{txtMail.getText().toString(), txtPassword.getText().toString()});
                    }

                } catch (Exception ex) {

                }
            }
        });
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                    // The sign-up screen always opens with an empty emailAddress extra.
                    intent.putExtra("emailAddress", "");
                    startActivity(intent);
                } catch (Exception exception) {
                }
            }
        });

        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the inner switcher changes, so the outer one keeps showing the email panel
                // and the up arrow stays enabled.
                vstViewSwitcher2.setDisplayedChild(1);
                state = "forgot";
            }
        });

        btnForgotSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only an exactly empty field is rejected; text made only of spaces is sent.
                    if (txtForgotMail.getText().toString().equals("")) {
                        Toast.makeText(LoginActivity.this, getApplicationContext().getString(R.string.tstEnterEmailToResetPassword),
                                Toast.LENGTH_LONG).show();
                    } else {
                        PasswordResetLinkToMail passwordResetLinkToMail = new PasswordResetLinkToMail(LoginActivity.this, txtForgotMail.getText().toString());
                        // The result callback is assigned before execute so the response has
                        // somewhere to go.
                        passwordResetLinkToMail.resultPasswordResetLinkToMail = new PasswordResetLinkToMail.IResultPasswordResetLinkToMail() {
                            @Override
                            public void processFinish(String result) {
                                try {
                                    // The response is read as a JSON array whose first element is
                                    // an object: with "success" true its "message" is shown, with
                                    // false its "error"; a parse failure or a missing "success"
                                    // key throws and shows the generic failure toast. For example,
                                    // [{"success":true,"message":"Sent"}] shows "Sent".
                                    JSONObject jobjCheckResultSender = (JSONObject) new JSONArray(result).get(0);
                                    if (jobjCheckResultSender != null && jobjCheckResultSender.getBoolean("success")) {
                                        String message = jobjCheckResultSender.get("message").toString();
                                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                                    } else if (jobjCheckResultSender != null && !jobjCheckResultSender.getBoolean("success")) {
                                        String error = jobjCheckResultSender.get("error").toString();
                                        Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                                    } else
                                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.tstFailureToSendPasswordResetLink), Toast.LENGTH_LONG).show();
                                } catch (Exception exe) {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.tstFailureToSendPasswordResetLink), Toast.LENGTH_LONG).show();
                                }
                            }


                            @Override
                            public void processFinish(Exception resultEx) {
                                try {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.tstFailureToSendPasswordResetLink), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {

                                }

                            }
                        };
                        passwordResetLinkToMail.execute();
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * result for sign in / sign in with social
     */
    private SignInUser.IResultSignInUser ResultSignInUser = new SignInUser.IResultSignInUser() {
        // Handles the email and password sign-in; a null result means no response came back and
        // shows a connection-problem toast.
        @Override
        public void processFinish(SignInUser signInUser, String result) {
            try {
                if (result == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.tstConnectionProblem), Toast.LENGTH_LONG).show();
                } else {
                    // One leading "[" and one trailing "]" are removed so a one-element array
                    // parses as an object: [{"success":"true",...}] becomes
                    // {"success":"true",...}; an array of several objects fails to parse and lands
                    // in the catch.
                    if (result.startsWith("[")) {
                        result = result.substring(1);
                    }

                    if (result.endsWith("]")) {
                        result = result.substring(0, result.length() - 1);
                    }
                    JSONObject jobjCheckResult = new JSONObject(result);
                    // A response without a "success" key counts as success; Boolean.valueOf is
                    // true only for "true" in any letter case, so "false", "0" or "" all count as
                    // failure.
                    Boolean success = true;

                    if(jobjCheckResult.has("success")) {
                        success = Boolean.valueOf(jobjCheckResult.getString("success"));
                    }

                    if (!success) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.tstNotSignIn), Toast.LENGTH_LONG).show();
                    } else {

                        boolean isActive;

                        // Only the status "active" marks the session active; any other value
                        // stores it as inactive.
                        if (jobjCheckResult.getString("status").equals("active")) {
                            isActive = true;
                        } else {
                            isActive = false;
                        }

                        // Each getString throws if its key is absent, which the catch shows as a
                        // toast and reports to Rollbar, so no session is stored.
                        String deviceId = jobjCheckResult.getString("id");
                        String deviceName = jobjCheckResult.getString("name");
                        String os = jobjCheckResult.getString("os");
                        String identification = jobjCheckResult.getString("identification");
                        String kind = jobjCheckResult.getString("kind");
                        String auth_key = jobjCheckResult.getString("auth_key");
                        String userID = jobjCheckResult.getString("user_id");
                        String userFullName = jobjCheckResult.getString("full_name");


                        // Stored as a non-social login with an empty network name; the email comes
                        // from the form field, not from the response.
                        sessionManager.createLoginSession(auth_key, false, "", deviceId, deviceName, os, identification, kind, isActive, txtMail.getText().toString(),
                                userFullName, userID, true, true, true, false, 3000);

                        Intent intent = new Intent(getApplicationContext(), MainActivityMaterial.class);
                        intent.putExtra(SelmeRexConstant.isLogin, true);

                        startActivity(intent);
                        // Back from the main screen must not return to the sign-in screen.
                        finish();
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                Rollbar.reportException(ex, "selmerex", "selmerex");
            }
        }

        @Override
        public void processFinish(SignInUserSocialLogin signInUserSocialLogin, String result) {
            try {

                if (result == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.tstConnectionProblem), Toast.LENGTH_LONG).show();
                } else {
                    JSONObject jobjCheckResult = new JSONObject(result);
                    Boolean success = true;

                    if(jobjCheckResult.has("success")) {
                        success = Boolean.valueOf(jobjCheckResult.getString("success"));
                    }

                    if (!success) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.tstNotSignIn), Toast.LENGTH_LONG).show();
                    } else {

                        boolean isActive;

                        if (jobjCheckResult.getString("status").equals("active")) {
                            isActive = true;
                        } else {
                            isActive = false;
                        }

                        String deviceId = jobjCheckResult.getString("id");
                        String deviceName = jobjCheckResult.getString("name");
                        String os = jobjCheckResult.getString("os");
                        String identification = jobjCheckResult.getString("identification");
                        String kind = jobjCheckResult.getString("kind");
                        String auth_key = jobjCheckResult.getString("auth_key");
                        String userID = jobjCheckResult.getString("user_id");
                        String userFullName = jobjCheckResult.getString("full_name");


                        // Network name is "facebook" for Facebook, "google" for Google and
                        // "twitter" otherwise; "google" is what onCreate tests on a later launch
                        // to rebuild gac. The email is fBEmail for Facebook, the gsResult account
                        // email for Google and empty for Twitter.
                        sessionManager.createLoginSession(auth_key, true,
                                signInUserSocialLogin.socialLoginType == SignInUserSocialLogin.SocialLoginType.Facebook ? "facebook" : signInUserSocialLogin.socialLoginType == SignInUserSocialLogin.SocialLoginType.Google ? "google" : "twitter", deviceId, deviceName, os, identification, kind, isActive,
                                signInUserSocialLogin.socialLoginType == SignInUserSocialLogin.SocialLoginType.Facebook ? fBEmail : signInUserSocialLogin.socialLoginType == SignInUserSocialLogin.SocialLoginType.Google ? gsResult.getSignInAccount().getEmail() : "",
                                userFullName, userID, true, true, true, false, 3000);

                        Intent intent = new Intent(getApplicationContext(), MainActivityMaterial.class);
                        intent.putExtra(SelmeRexConstant.isLogin, true);

                        startActivity(intent);
                        // Back from the main screen must not return to the sign-in screen.
                        finish();
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                Rollbar.reportException(ex, "selmerex", "selmerex");
            }
        }

        @Override
        public void processFinish(Exception ex) {
            try {

                if (ex instanceof SignInException) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(LoginActivity.this, PaymentActivity.class);
                                    intent.putExtra("paymentUrl", ex.getMessage());
                                    startActivity(intent);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle("Purchase");
                    // Html.fromHtml turns markup in the message into styled text; any exception
                    // while building the dialog is ignored.
                    builder.setMessage(Html.fromHtml(ex.getMessage())).setIcon(R.drawable.ic_info).setPositiveButton("Confirm", dialogClickListener)
                            .setNegativeButton("Cancel", dialogClickListener).show();
                } else {
                    // Any other exception is only shown as a toast; one without a message, such
                    // as a failed social token, as a connection problem.
                    Toast.makeText(getApplicationContext(), ex.getMessage() != null ? ex.getMessage() : getString(R.string.tstConnectionProblem), Toast.LENGTH_LONG).show();

                }
            } catch (Exception e) {
            }
        }
    };
}
