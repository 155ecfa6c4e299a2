/*
 * Drives SignUpActivity through its form: fillIn sets the name, email and both passwords and taps
 * submit. Each test then checks either the field errors that stop the request, or the server and
 * session state after it. A valid sign-up must create the account and one device on the test
 * server, log the session in and open MainActivityMaterial. A taken email must show a toast and
 * leave the session logged out. PASSWORD, server, app and createAccount come from AppTestBase.
 */
package com.selmerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.selmerex.android.activities.MainActivityMaterial;
import com.selmerex.android.activities.SignUpActivity;
import com.selmerex.android.manager.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignUpActivityTest extends AppTestBase {

    private SignUpActivity fillIn(String mail, String password1, String password2) {
        // A fresh activity on each call, so errors from an earlier fill do not carry over.
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtRegisterName)).setText("Ann Lee");
        ((EditText) activity.findViewById(R.id.txtRegisterMail)).setText(mail);
        ((EditText) activity.findViewById(R.id.txtRegisterPassword1)).setText(password1);
        ((EditText) activity.findViewById(R.id.txtRegisterPassword2)).setText(password2);
        // The field errors are read right after this click, so the checks must run during the
        // click itself.
        activity.findViewById(R.id.btnRegisterSubmit).performClick();
        return activity;
    }

    private String errorOf(SignUpActivity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // getError is null when the field passed its check.
        return error == null ? null : error.toString();
    }

    @Test
    public void signUpCreatesTheAccountAndOpensTheMainScreen() {
        SignUpActivity activity = fillIn("ann@example.com", PASSWORD, PASSWORD);
        final Intent[] started = new Intent[1];
        // The started intent is kept in an array because a lambda can only capture effectively
        // final locals.
        waitUntil("the main screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivityMaterial.class.getName(), started[0].getComponent().getClassName());
        SessionManager session = new SessionManager(app);
        assertTrue(session.isLoggedIn());
        assertEquals("Ann Lee", session.getUserFullName());
        // One device on the server shows that sign-up also registered this phone.
        assertEquals(1, server.deviceCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fieldChecksStopTheRequest() throws Exception {
        // Empty fields give required errors on the email and the first password.
        SignUpActivity activity = fillIn("", "", "");
        assertEquals(app.getString(R.string.errorEmailRequired), errorOf(activity, R.id.txtRegisterMail));
        assertEquals(app.getString(R.string.errorPasswordRequired), errorOf(activity, R.id.txtRegisterPassword1));

        // ann@example fails the email format check and "short" fails the password length rule.
        activity = fillIn("ann@example", "short", "short");
        assertEquals(app.getString(R.string.errorNotCorrectEmail), errorOf(activity, R.id.txtRegisterMail));
        assertEquals(app.getString(R.string.errorPasswordLongValidation), errorOf(activity, R.id.txtRegisterPassword1));

        // With the rest valid, only the mismatch is reported, on the second password.
        activity = fillIn("ann@example.com", PASSWORD, PASSWORD + "x");
        assertNull(errorOf(activity, R.id.txtRegisterMail));
        assertEquals(app.getString(R.string.errorPasswordMatchValidation), errorOf(activity, R.id.txtRegisterPassword2));

        // Gives any background request time to run and drains the main looper before checking that
        // nothing reached the server.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, server.deviceCount());
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void takenEmailIsReported() throws Exception {
        // Registers the address first under another device, so the sign-up below meets a taken
        // email.
        createAccount("ann@example.com", "Tablet");
        SignUpActivity activity = fillIn("ann@example.com", PASSWORD, PASSWORD);
        waitUntil("the refusal", () -> app.getString(R.string.tstUserAlreadyRegistered).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new SessionManager(app).isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
