/*
 * Robolectric tests of the sign-in screen, each run against the shared test server and app from
 * AppTestBase. A test first sets server and session state through the base class helpers, then
 * launches the screen and drives it by clicking views or handing answers to sign-in callbacks. It
 * then checks the outcome: the next started activity and its isLogin extra, field errors, toasts,
 * the stored session, and the server's device count. Results that arrive asynchronously are polled
 * with waitUntil rather than read once.
 */
package com.selmerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.selmerex.android.activities.LoginActivity;
import com.selmerex.android.activities.MainActivityMaterial;
import com.selmerex.android.manager.SessionManager;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume, so its views are ready to
     * click.
     */
    private LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Intent waitForMainScreen(LoginActivity activity) {
        // A one-element array lets the lambda store the intent it found, since a lambda may only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so the polled value
        // must be kept here; reading the queue again would return null.
        waitUntil("the main screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private void signInWithEmail(LoginActivity activity, String mail, String password) {
        // The email card is tapped before the fields are filled, as a user would do.
        activity.findViewById(R.id.cvwEmail).performClick();
        ((EditText) activity.findViewById(R.id.txtMail)).setText(mail);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.btnLoginSubmit).performClick();
    }

    @Test
    public void launchShowsTheSignInCards() {
        LoginActivity activity = launch();
        for (int id : new int[]{R.id.cvwFacebook, R.id.cvwTwitter, R.id.cvwGoogle, R.id.cvwEmail}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // No started activity means no saved session sent the screen onward.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedSessionGoesStraightToTheMainScreen() throws Exception {
        signIn("ann@example.com");
        LoginActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityMaterial.class.getName(), next.getComponent().getClassName());
        // The default is true, so this passes only if the extra is present and false, marking a
        // resumed session rather than a fresh sign-in.
        assertFalse(next.getBooleanExtra(SelmeRexConstant.isLogin, true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailSignInRegistersTheDeviceAndOpensTheMainScreen() throws Exception {
        createAccount("ann@example.com", "Tablet");
        LoginActivity activity = launch();
        signInWithEmail(activity, "ann@example.com", PASSWORD);
        Intent next = waitForMainScreen(activity);
        // The default is false here, so the extra must be present and true.
        assertTrue(next.getBooleanExtra(SelmeRexConstant.isLogin, false));
        assertTrue("Back from the main screen does not return here", activity.isFinishing());
        SessionManager session = new SessionManager(app);
        assertTrue(session.isLoggedIn());
        assertEquals("ann@example.com", session.getEmailAddress());
        assertFalse("the stand-in registers unpaid devices", session.getDeviceIsActive());
        // Two devices: the one createAccount made, plus the one this sign-in registered.
        assertEquals(2, server.deviceCount());
    }

    @Test
    public void signInFieldChecksStopTheRequest() throws Exception {
        LoginActivity activity = launch();
        // Empty mail and password must each get their own field error.
        signInWithEmail(activity, "", "");
        assertEquals(app.getString(R.string.errorEmailRequired), ((EditText) activity.findViewById(R.id.txtMail)).getError().toString());
        assertEquals(app.getString(R.string.errorPasswordRequired), ((EditText) activity.findViewById(R.id.txtPassword)).getError().toString());
        // A mail with no '@' gets the format error instead of the required error.
        signInWithEmail(activity, "ann.example.com", PASSWORD);
        assertEquals(app.getString(R.string.errorNotCorrectEmail), ((EditText) activity.findViewById(R.id.txtMail)).getError().toString());
        // The pause and the looper idle give any request the clicks started time to land, so a
        // zero device count shows that none was sent.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, server.deviceCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefusedWithoutASession() throws Exception {
        createAccount("ann@example.com", "Tablet");
        LoginActivity activity = launch();
        signInWithEmail(activity, "ann@example.com", "wrong-password");
        // The refusal arrives asynchronously, so the latest toast is polled.
        waitUntil("the refusal", () -> app.getString(R.string.tstNotSignIn).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new SessionManager(app).isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void passwordResetLinkShowsTheServerMessage() throws Exception {
        createAccount("ann@example.com", "Tablet");
        LoginActivity activity = launch();
        activity.findViewById(R.id.cvwEmail).performClick();
        activity.findViewById(R.id.btnForgot).performClick();
        // Child 1 of the switcher is the reset form.
        assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.vstViewSwitcher2)).getDisplayedChild());

        activity.findViewById(R.id.btnForgotSubmit).performClick();
        // An empty reset mail is caught locally, so the toast is already there without waiting.
        assertEquals(app.getString(R.string.tstEnterEmailToResetPassword), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.txtForgotMail)).setText("ann@example.com");
        activity.findViewById(R.id.btnForgotSubmit).performClick();
        // The second clause rules out the local prompt toast left over from the previous step.
        waitUntil("the server's message", () -> ShadowToast.getTextOfLatestToast().contains("ann@example.com")
                && !ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.tstEnterEmailToResetPassword)));

        ((EditText) activity.findViewById(R.id.txtForgotMail)).setText("nobody@example.com");
        activity.findViewById(R.id.btnForgotSubmit).performClick();
        // An unknown address gets the server's error text back as a toast.
        waitUntil("the server's error", () -> ShadowToast.getTextOfLatestToast().contains("No account"));
    }

    @Test
    public void socialSignInAnswersGoThroughTheSocialEndpoint() {
        LoginActivity activity = launch();
        TwitterLoginButton button = (TwitterLoginButton) activity.findViewById(R.id.btnLoginTwitter);
        // The sign-in service is not rebuilt: the test hands the app the answer it would send.
        button.getCallback().success(new Result<>(new TwitterSession(new TwitterAuthToken("tw-token"), 4242L, "ann")));
        // The Twitter answer goes through the social endpoint, which registers this device and
        // starts the main screen.
        Intent next = waitForMainScreen(activity);
        assertTrue(next.getBooleanExtra(SelmeRexConstant.isLogin, false));
        SessionManager session = new SessionManager(app);
        assertTrue(session.isLoggedInBySocialNetwork());
        assertEquals("twitter", session.getLoggedInSocailNetworkName());
        // No account existed before, so the social sign-in's device is the only one.
        assertEquals(1, server.deviceCount());

        // Google's sign-in screen answers with an account and a success status.
        activity.findViewById(R.id.cvwGoogle).performClick();
        // Tapping the Google card starts the sign-in activity for a result under the Google
        // request code.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelmeRexConstant.requestCodeGoogle, request.requestCode);
        Intent answer = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault())
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // receiveResult delivers the answer to the activity's onActivityResult.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        assertEquals(app.getString(R.string.strSignInProgress), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Its token call needs Google Play services, which are not here: the sign-in ends in the code's toast.
        waitUntil("the sign-in's end", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The answer was read as a success, even though the sign-in does not complete.
        assertTrue(LoginActivity.gsResult.isSuccess());
        // shownToastCount covers the whole test, so the Google failure's toast is the only one
        // shown.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("twitter", session.getLoggedInSocailNetworkName());
        // The session still names Twitter and the device count is unchanged, so the failed Google
        // sign-in replaced nothing.
        assertEquals(1, server.deviceCount());
    }
}
